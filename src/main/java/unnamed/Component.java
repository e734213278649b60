package unnamed;

/**
 * Adds nothing of its own to ResizableCanvas.
 */
public abstract class Component extends ResizableCanvas {
}
