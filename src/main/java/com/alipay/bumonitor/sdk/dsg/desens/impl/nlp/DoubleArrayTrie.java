package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A trie of sorted, distinct keys kept in two arrays: the transition by character c from position
 * p leads to q = base[p] + c + 1, valid when check[q] == p + 1. Code 0 marks the end of a key.
 * Position 0 is the root.
 */
public class DoubleArrayTrie {

    /**
     * A trie position: its depth in characters, and the half-open range [left, right) of the keys
     * that start with the prefix it spells.
     */
    public static class Node {
        public int depth;
        public int left;
        public int right;

        public Node(int depth, int left, int right) {
            this.depth = depth;
            this.left = left;
            this.right = right;
        }
    }

    private int[]        base  = new int[0];
    private int[]        check = new int[0];
    private Node[]       nodes = new Node[0];
    private List<String> keys;
    private int          nextCheckPos;

    /**
     * Builds the trie; the keys must be sorted and distinct, key i being the i-th of the list.
     */
    public void build(List<String> keys) {
        // The keys must stay unchanged after build, because nodes refer to them by index range.
        this.keys = keys;
        base = new int[1024];
        check = new int[1024];
        nodes = new Node[1024];
        nextCheckPos = 1;
        // The recursion depth equals the length of the longest key. With no keys, base[0] stays 0
        // and every search returns -1.
        nodes[0] = new Node(0, 0, keys.size());
        insert(0);
    }

    private void insert(int pos) {
        Node node = nodes[pos];
        List<Node> children = new ArrayList<Node>();
        List<Integer> codes = new ArrayList<Integer>();
        for (int i = node.left; i < node.right; i++) {
            String key = keys.get(i);
            // Because the keys are sorted, a key that ends here (code 0) comes first, and equal
            // codes are adjacent, so one pass groups them. For example, "ab" and "abc" at depth 2
            // give codes 0 and 'c'+1.
            int code = key.length() > node.depth ? key.charAt(node.depth) + 1 : 0;
            if (codes.isEmpty() || codes.get(codes.size() - 1) != code) {
                codes.add(code);
                children.add(new Node(node.depth + 1, i, i + 1));
            } else {
                children.get(children.size() - 1).right = i + 1;
            }
        }
        if (children.isEmpty()) {
            return;
        }

        // begin is at least 1, so a base of 0 always means the position has no children.
        int begin = Math.max(nextCheckPos - codes.get(0), 1);
        while (!fits(begin, codes)) {
            begin++;
        }
        if (codes.size() > 1) {
            nextCheckPos = Math.max(nextCheckPos, begin + codes.get(0));
        }
        base[pos] = begin;
        for (int i = 0; i < codes.size(); i++) {
            int q = begin + codes.get(i);
            // Stores parent+1 so that 0 can mark a free slot, even for children of the root at 0.
            check[q] = pos + 1;
            nodes[q] = children.get(i);
        }
        // Every child slot is claimed before recursing, so deeper nodes cannot take them. Code-0
        // children are leaves.
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i) != 0) {
                insert(begin + codes.get(i));
            }
        }
    }

    private boolean fits(int begin, List<Integer> codes) {
        // The codes are ascending, so last is the highest slot needed. The arrays grow to at least
        // last+1 and at least double.
        int last = begin + codes.get(codes.size() - 1);
        if (last >= check.length) {
            int size = Math.max(last + 1, check.length * 2);
            base = Arrays.copyOf(base, size);
            check = Arrays.copyOf(check, size);
            nodes = Arrays.copyOf(nodes, size);
        }
        for (int code : codes) {
            if (check[begin + code] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the characters of key from pos (len 0: to the end of key) starting at nodePos; returns
     * the position reached, or -1 when a character has no transition.
     */
    public int partMatchSearch(String key, int pos, int len, int nodePos) {
        int end = len == 0 ? key.length() : pos + len;
        int p = nodePos;
        for (int i = pos; i < end; i++) {
            int q = base[p] + key.charAt(i) + 1;
            // A char+1 code can run past the arrays, hence the length test.
            if (base[p] == 0 || q >= check.length || check[q] != p + 1) {
                return -1;
            }
            p = q;
        }
        return p;
    }

    /**
     * True when the position is only a prefix of keys, false when a key ends exactly there.
     */
    public boolean isPartMatched(String key, int nodePos) {
        int q = base[nodePos];
        // Tests the code-0 transition at base[nodePos]+0, which exists only where a key ends.
        return base[nodePos] == 0 || q >= check.length || check[q] != nodePos + 1;
    }

    /**
     * Returns null for slots that were never filled.
     */
    public Node getNode(int nodePos) {
        return nodes[nodePos];
    }
}
