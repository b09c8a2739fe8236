/*
 * Marks a span of a TextContent between two bias-aware points, and reads and rewrites that span
 * through the base content. Parts are ordered by their resolved length. Overlap and blankness come
 * from comparing the start and end points.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl;

import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.TextContent;

public class TextContentPart implements ContentPart {
	private TextContent base;
	private SharedBiasPoint startIdx;
	private SharedBiasPoint endIdx;

	@Override
	public Content clone() {
		throw new RuntimeException("TextContentPart cannot be cloned.");
	}

	@Override
	public boolean isBlank() {
		// A span whose start is not before its end counts as empty, as does any span over a blank
		// base.
		return base.isBlank() || startIdx.compareTo(endIdx) >= 0;
	}

	@Override
	public boolean isOverlapping(ContentPart that) {
		if (that == null)
			return false;
		if (that instanceof TextContentPart == false)
			return false;
		if (this.isBlank() || that.isBlank())
			return false;
		TextContentPart tcp = (TextContentPart) that;
		// Ranges are half-open: spans 2–5 and 4–8 overlap, while 2–5 and 5–8 only touch and do
		// not.
		return startIdx.compareTo(tcp.getEndIdx()) < 0 && tcp.getStartIdx().compareTo(endIdx) < 0;
	}

	public TextContent getBase() {
		return base;
	}

	public SharedBiasPoint getStartIdx() {
		return startIdx;
	}

	public SharedBiasPoint getEndIdx() {
		return endIdx;
	}

	public TextContentPart(TextContent base, SharedBiasPoint start, SharedBiasPoint end) {
		super();
		this.base = base;
		this.startIdx = start;
		this.endIdx = end;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((base == null) ? 0 : base.hashCode());
		result = prime * result + ((endIdx == null) ? 0 : endIdx.hashCode());
		result = prime * result + ((startIdx == null) ? 0 : startIdx.hashCode());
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
		TextContentPart other = (TextContentPart) obj;
		if (base == null) {
			if (other.base != null)
				return false;
		} else if (!base.equals(other.base))
			return false;
		if (endIdx == null) {
			if (other.endIdx != null)
				return false;
		} else if (!endIdx.equals(other.endIdx))
			return false;
		if (startIdx == null) {
			if (other.startIdx != null)
				return false;
		} else if (!startIdx.equals(other.startIdx))
			return false;
		return true;
	}

	public int getLength() {
		// Measured between the points' resolved positions, so biases recorded in the shared bias
		// affect the length, not just the raw match offsets.
		return endIdx.resolveRealIdx() - startIdx.resolveRealIdx();
	}

	public String getTxt() {
		return base.getSubText(startIdx, endIdx);
	}

	public void setTxt(String txt) {
		// Edits the base TextContent in place between this part's points rather than storing text
		// in the part itself.
		base.setSubText(txt, startIdx, endIdx);
	}

	@Override
	public String toString() {
		return getTxt();
	}

	@Override
	public int compareTo(Content o) {
		// Only other text parts can be compared; a shorter part sorts first, e.g. length 3 against
		// length 7 gives -4.
		if (o instanceof TextContentPart == false) {
			throw new RuntimeException("Un-comparable.");
		}
		TextContentPart that = ((TextContentPart) o);
		return this.getLength() - that.getLength();
	}

	@Override
	public ContentPart wholeAsPart() {
		// A part already is a part, so it returns itself instead of wrapping anything.
		return this;
	}
}
