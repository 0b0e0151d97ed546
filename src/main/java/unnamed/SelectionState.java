package unnamed;

/**
 * Holds the currently selected list item and values derived from it.
 */
public final class SelectionState {

	private ListItem item;

	public int tab = -1;
	public String purchaseUrl;
	public String artistName;

	public byte[] data;

	private void clear() {
		System.out.println("Clearing selectedItem");
		this.item = null;
		this.tab = -1;
		this.purchaseUrl = null;
		this.data= null;
	}

	public final String toString() {
		if (item == null) {
			return "selectedItem: null";
		} else {
			return item.toString() + " artists:" + item.entries.size();
		}
	}

	public final void setItem(ListItem item) {
		if (item == null) {
			clear();
			return;
		}
		// Selecting an item equal to the current one keeps the tab, names and data unchanged.
		if (item.equals(this.item)) {
			// keep current selection state
			return;
		}
		clear();
		this.item = item;

		this.purchaseUrl = ShopController.instance.getRight(item.id);
	}

	/**
	 * These getters read the selected item and throw NullPointerException when nothing is
	 * selected.
	 */
	public final String getItemName() {
		return item.name;
	}

	public final String getItemSubtitle() {
		return item.subtitle;
	}

	public final int getItemNumber() {
		return item.fileCount;
	}

	public final int getItemPrice() {
		return item.price;
	}

	public final int getItemDiscount() {
		return item.discount;
	}

	public final boolean isItemExplicit() {
		return item.explicit;
	}

	public final long getItemId() {
		// The id is masked to unsigned, so -1 becomes 4294967295.
		return ((long) item.id) & 0xFFFFFFFFL;
	}

}
