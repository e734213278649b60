/*
 * A concrete subclass of BaseView that declares no members of its own.
 */
package unnamed;

public class DefaultView extends BaseView {
}
