package com.raltavik.commons.controls.flipper;

/**
 * A link area on a page, as a PageView reports it from getLinkInfo(); bitmap pages have none.
 */
public class LinkInfo {
}
