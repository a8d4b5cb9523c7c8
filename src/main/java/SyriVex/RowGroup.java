package SyriVex;

/**
 * Rows shown together in a results tree under a header row.
 */
class RowGroup {

	/**
	 * The header row of a group; it shows its title.
	 */
	static class HeaderRow {
		private final String title;

		HeaderRow(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			// The title is what the tree shows for the header row.
			return title;
		}
	}
}
