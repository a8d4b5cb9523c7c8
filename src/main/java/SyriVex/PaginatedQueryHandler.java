package SyriVex;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Reads API results page by page, asking the page provider for another page once a full page
 * arrives.
 */
public class PaginatedQueryHandler extends QueryHandler {
	protected HashMap columnMap = null;

	protected int pageSize;
	protected int pageIndex;
	protected int rowCount = 0;
	private PageProvider pageProvider;
	private boolean hasMorePages = true;
	private boolean paginated;

	@Override
	public void initialize(ServiceRequest request, SqlString cmdText, ResultSink sink) throws SqlException {
		setUp(request, cmdText, sink);

		paginated = PlatformUtil.toBoolean(session.getProperty("supportsPagination"), false);

		// A filter on a key column fetches directly without paging.
		if (!paginated || hasKeyFilter(requestBuilder.getFilters()))  {
			initRequestor(request);

			if (hasMorePages){
				this.requestor.start();
			}

			return;
		}

		// initPaging returns true on the last page, and then no request is started.
		if (!initPaging(request, this.context)){
			//call the request
			this.initRequestor(request);

			if (hasMorePages){
				this.requestor.start();
			}
		}
	}

	/**
	 * This method initializes the page flipping flow, and constructs the api call based on next node.
	 * @param request the service request holding the page size.
	 * @param context the execution context holding the next link and the page provider.
	 * @return true if there are no more pages to request.
	 * @throws SqlException
	 */
	private boolean initPaging(ServiceRequest request, ExecutionContext context) throws SqlException{
		//Default the first call to page 1, which is index 0
		int skip = 0;

		//get next
		String next = context.getInputItem().getValue("rows@next");

		//grab the page provider
		pageProvider = (PageProvider) context.getObject("PageProvider");
		//get the page size
		pageSize = PlatformUtil.toInt(request.getProperty("Pagesize"), 100);

		//check if its the last call.
		if (PlatformUtil.isNullOrEmpty(next)) {
			//hand the last page to the provider
			((PageProviderImpl) pageProvider).setPage(skip+1);
			((PageProviderImpl) pageProvider).setPageIndex(pageIndex);
			// A placeholder next value; hasMorePages is cleared right after.
			pageProvider.setNext("foo");
			hasMorePages = false;
			return true;
		}

		//parse the page index from the next link
		pageIndex = PageProviderImpl.parsePageIndex(next, new int[1]);

		//populate the page provider
		((PageProviderImpl) pageProvider).setPage(skip+1);

		//Add page to the request builder
		requestBuilder.addParameter("page", (pageIndex+1) + "");

		//Ahh, of course, we also need the per page as well
		requestBuilder.addParameter("per_page", pageSize + "");

		//Let's not forget to rebuild the list with the new additions
		requestBuilder.build();

		apiUrl = AutifyApiConfig.getBaseUrl(request) + requestBuilder.getPath();

		return false;
	}

	@Override
	public void execute(ExecutionContext context) throws SqlException {
		ArrayValue data = context.getCurrentItem();
		//next bump up the current rowcount
		rowCount++;
		//if the column map is empty add the row
		if(columnMap == null) {
			// The column map is built once from the first row only.
			columnMap = data.toAttributeMap();
			//process the column names against the internal name attribute
			ClassMapper.stripPrefix(columnMap, tableMeta, "other:internalname");
		}
		// if we are equal to page size we need to let the page provider know we have more rows.
		notifyPageProvider();

		//populate the output table for the caller
		// The XML output table already has a row, so don't add it again.
		if (data.getValue("errors.0.message") == null) {
			context.pushCurrentItem();
		}
	}

	// passes the next page index to the page provider once a full page has been read
	public void notifyPageProvider() {
		if(paginated) {
			// Only a row count equal to the page size signals another page; a short page ends
			// paging.
			if (rowCount == pageSize)
				pageProvider.setNext(PlatformUtil.intToString(pageIndex + 1));
		}
	}

	/**
	 * True when any filter targets a key column.
	 */
	private boolean hasKeyFilter(Hashtable filters) {
		boolean has = false;

		for (Enumeration filterKeys = filters.keys(); filterKeys.hasMoreElements();) {
			String curKey = (String) filterKeys.nextElement();
			ResultCell resCell = (ResultCell) filters.get(curKey);
			// Does it have the Key flag?
			if (resCell.getColumn().isKey()) {
				has = true;
				break;
			}
		}

		return has;
	}

}
