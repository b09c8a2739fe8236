/*
 * Holds mutable text in a StringBuilder and lets callers read and replace ranges marked by
 * SharedBiasPoint positions, resolving them to real offsets on each call. A replacement reports
 * its length change to the end point through bias. Equality and hashing use the text, while
 * ordering uses length only.
 */
package com.alipay.bumonitor.sdk.dsg;

import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SharedBias;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SharedBiasPoint;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;

public class TextContent implements Content {

	private StringBuilder content;

	private SharedBias sharedBias = new SharedBias();

	/**
	 * A null argument becomes empty text, so content is never null after construction and isBlank
	 * reports true.
	 */
	public TextContent(String ctt) {
		if (ctt == null) {
			this.content = new StringBuilder(0);
		} else {
			this.content = new StringBuilder(ctt);
		}
	}

	public SharedBias getSharedBias() {
		return sharedBias;
	}

	public String getContent() {
		return content.toString();
	}

	@Override
	public String toString() {
		return getContent();
	}

	@Override
	public TextContent clone() {
		return new TextContent(content.toString());
	}

	@Override
	public boolean isBlank() {
		return content.length() == 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((content == null) ? 0 : content.toString().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TextContent other = (TextContent) obj;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.toString().equals(other.content.toString()))
			return false;
		return true;
	}

	public String getSubText(SharedBiasPoint startIdx, SharedBiasPoint endIdx) {
		return content.substring(startIdx.resolveRealIdx(), endIdx.resolveRealIdx());
	}

	/**
	 * Overwrites the range in place, then trims or extends the tail. For "abcdef" with start 1,
	 * old end 4 and txt "X", end becomes 2. The replace gives "aXcdef", delete(2,4) gives "aXef",
	 * and endIdx is biased by -2.
	 */
	public void setSubText(String txt, SharedBiasPoint startIdx, SharedBiasPoint endIdx) {
		int len = txt.length(); // 替换文本的长度
		int start = startIdx.resolveRealIdx();
		int oldEnd = endIdx.resolveRealIdx();
		int end = start + len; // 替换的结尾
		if (end <= oldEnd) { // 替换后的文本不长于原有的文本
			content.replace(start, end, txt);
			if (end != oldEnd) {
				content.delete(end, oldEnd);
				endIdx.bias(end - oldEnd);
			}
		} else { // 替换后的文本大于原有的文本
			int more = end - oldEnd;
			content.replace(startIdx.resolveRealIdx(), oldEnd, txt.substring(0, txt.length() - more));
			content.insert(oldEnd, txt.substring(txt.length() - more));
			endIdx.bias(more);
		}
	}

	@Override
	public int compareTo(Content that) {
		if (!(that instanceof TextContent)) {
			throw new RuntimeException("Un-comparable.");
		}
		TextContent t = (TextContent) that;
		// Texts of equal length compare as 0 even when equals returns false.
		return this.content.length() - t.content.length();
	}

	/**
	 * 获得当前文本的长度
	 * 
	 * @return 文本长度
	 */
	public int getContentLength() {
		if (content == null) {
			return 0;
		}
		return content.length();
	}

	@Override
	public ContentPart wholeAsPart() {
		return new TextContentPart(this, this.sharedBias.pointAt(0), this.sharedBias.pointAt(this.content.length()));
	}
}
