/*
 * Records getWidth and getHeight once, when the object is built; the final, empty sizeChanged
 * ignores any later resize.
 */
package unnamed;

public abstract class ResizableCanvas extends BaseLayer {
    public final int screenWidth = this.getWidth();
    public final int screenHeight = this.getHeight();

    public final void sizeChanged(int width, int height) {
    }
}
