/*
 * Stand-in for the maker's AIB bus library (uni.hd.cag.aib), which is not to
 * be had here: marks a listener method that the bus calls with its events.
 */
package uni.hd.cag.aib.core.bus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BusConnectedMethod {
}
