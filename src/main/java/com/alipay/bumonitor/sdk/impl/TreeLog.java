package com.alipay.bumonitor.sdk.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A trace shaped as a tree: each node has its own text and children; toString prints one node a
 * line, children indented under their parent.
 */
public class TreeLog {
    private final StringBuilder text = new StringBuilder();

    private final List<TreeLog> children = new ArrayList<TreeLog>();

    public TreeLog(String title) {
        text.append(title);
    }

    public TreeLog addChild(String title) {
        TreeLog child = new TreeLog(title);
        children.add(child);
        return child;
    }

    public TreeLog log(String msg) {
        // Each message goes on the node's own line, separated by a space.
        text.append(' ').append(msg);
        return this;
    }

    public TreeLog log(boolean b) {
        return log(String.valueOf(b));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        print(sb, "");
        return sb.toString();
    }

    /**
     * Each level indents by four spaces. For example, root with child a prints "root\n    a\n".
     */
    private void print(StringBuilder sb, String indent) {
        sb.append(indent).append(text).append('\n');
        for (TreeLog child : children) {
            child.print(sb, indent + "    ");
        }
    }
}
