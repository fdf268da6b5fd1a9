/*
 * Classpath locations of the icon images used by the table component for sort direction, page
 * navigation and the feed link.
 */
package webr.framework.component.table;

public interface TableConstants {

  String ASC_ICON_PATH = "webr/framework/component/table/asc.png";
  String DESC_ICON_PATH = "webr/framework/component/table/desc.png";
  String PREV_PAGE_ICON_PATH = "webr/framework/component/table/prevPage.png";
  String NEXT_PAGE_ICON_PATH = "webr/framework/component/table/nextPage.png";
  String FIRST_PAGE_ICON_PATH = "webr/framework/component/table/firstPage.png";
  String LAST_PAGE_ICON_PATH = "webr/framework/component/table/lastPage.png";
  String FEED_ICON_PATH = "webr/framework/component/table/feed.png";

}
