package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.ContentMeta;

import java.util.List;

/**
 * What the rules match: one value, the batch it came in, and where it comes from.
 */
public class FastEvent {
	/**
	 * The fields are set only in the constructor. None is checked for null.
	 */
	private Content content;

	private List<Content> contents;

	private ContentMeta meta;

	public FastEvent(Content content, List<Content> contents, ContentMeta meta) {
		this.content = content;
		this.contents = contents;
		this.meta = meta;
	}

	public Content getContent() {
		return content;
	}

	public ContentMeta getMeta() {
		return meta;
	}
}
