/*
 * Stand-in for the maker's AIB bus library (uni.hd.cag.aib), which is not to
 * be had here: one bus in the JVM, that hands each event to the
 * @BusConnectedMethod methods of the connected listeners accepting it.
 */
package uni.hd.cag.aib.core.bus.main;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import uni.hd.cag.aib.core.bus.BusConnectedMethod;
import uni.hd.cag.aib.core.events.AIBApprovedEvent;

public class AIBMainBus {

	private static final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	public static void connect(Object listener) {
		listeners.add(listener);
	}

	public static void disconnect(Object listener) {
		listeners.remove(listener);
	}

	/**
	 * Calls every connected listener method accepting the event, then marks
	 * the event finished. The annotation may sit on a superclass's method:
	 * invoking it runs the listener's override.
	 */
	public static void writeEvent(AIBApprovedEvent event) {

		for (Object listener : listeners) {
			Set<String> called = new HashSet<String>();
			for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					Class<?>[] params = m.getParameterTypes();
					if (m.isAnnotationPresent(BusConnectedMethod.class) && params.length == 1
							&& params[0].isInstance(event)
							&& called.add(m.getName() + Arrays.toString(params))) {
						try {
							m.invoke(listener, event);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		event.finish();
	}

}
