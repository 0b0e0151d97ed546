package unnamed;

import java.util.Stack;

/**
 * Stack of menu items making up the current menu path.
 */
public final class NodeStack extends Stack {

	/**
	 * Return the item at the given level of the stack, indexed from 0.
	 */
	public final MenuItem getNode(final int level) {
		// Level 0 is the bottom, first pushed item. An out-of-range level throws
		// ArrayIndexOutOfBoundsException.
		return (MenuItem) elementAt(level);
	}

	/**
	 * Push an item to the node stack, returning the node.
	 */
	public final MenuItem pushNode(final MenuItem item) {
		return (MenuItem) push(item);
	}

	/**
	 * Return the labels of all items on the stack, each followed by a space.
	 */
	public final String format(final MenuCatalog labels) {

		// Every label, including the last, is followed by a space. An empty stack gives "".
		final StringBuffer formatted = new StringBuffer();
		for (int n = 0; n < this.size(); n++) {
			final MenuItem menu = (MenuItem) elementAt(n);
			formatted.append(menu.getLabel(labels));
			formatted.append(' ');
		}
		return formatted.toString();
	}

}
