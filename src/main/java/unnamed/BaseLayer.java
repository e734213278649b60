/*
 * An abstract class that adds nothing to FullScreenCanvas beyond its name.
 */
package unnamed;

public abstract class BaseLayer extends FullScreenCanvas {
}
