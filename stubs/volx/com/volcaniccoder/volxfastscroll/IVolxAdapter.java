// Stand-in for volxfastscroll's IVolxAdapter (com.volcaniccoder.volxfastscroll): the adapter hands the scroller one item per row.
package com.volcaniccoder.volxfastscroll;

import java.util.List;

public interface IVolxAdapter {
    /** One item per adapter row; each carries a {@link ValueArea} field. */
    List<Object> getList();
}
