/*
 * Produces an endless stream of strings, each made by joining one value from every SegRange in the
 * order given, so that no string repeats within one pass over all combinations while the order is
 * shuffled. RandSeq.next hands the work to an inner RuntimeSeq, which grows a tree per pass: level
 * k holds values of the k-th range, and each node draws at most randness values at a time from its
 * iterator, picking uniformly among those drawn. Used leaves are removed, and exhausted branches
 * are pruned through ChildDelException. When a pass runs dry, a fresh RuntimeSeq starts the next
 * pass with new random picks.
 */
package com.alipay.bumonitor.sdk.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 随机字符串生成器, 保证不重复, 且具有随机性
 *
 */
public class RandSeq implements Iterator<String> {

    /**
     * IntRangeIter clones keep the current position, while EnumRangeIter clones restart at the
     * first value; the two agree only on an unused iterator, which is what buildRandnessTree
     * clones.
     */
    public interface CloneableIterator<T> extends Iterator<T>, Cloneable {
        CloneableIterator<T> clone();
    }

    /**
     * uniqness multiplies these sizes, so size must match the number of values the iterator
     * yields.
     */
    public interface SegRange extends Iterable<String> {
        long size();
        CloneableIterator<String> iterator();
    }

    public static class IntRange implements SegRange {
        private long start, end;

        /**
         * Both bounds are inclusive and start must be below end, so IntRange(10, 12) yields "10",
         * "11", "12" with size 3.
         */
        public IntRange(long start, long end) {
            if (start >= end) {
                throw new RuntimeException("Illegal constructor arguments.");
            }
            this.start = start;
            this.end = end;
        }

        private final class IntRangeIter implements CloneableIterator<String> {
            private long cur, end;

            @Override
            public boolean hasNext() {
                return cur <= end;
            }

            @Override
            public String next() {
                String ret = String.valueOf(cur);
                cur++;
                return ret;
            }

            @Override
            public CloneableIterator<String> clone() {
                IntRangeIter ret = new IntRangeIter();
                ret.cur = cur;
                ret.end = end;
                return ret;
            }
        }

        @Override
        public CloneableIterator<String> iterator() {
            IntRangeIter ret = new IntRangeIter();
            ret.cur = start;
            ret.end = end;
            return ret;
        }

        @Override
        public long size() {
            return end - start + 1;
        }
    }

    public static class EnumRange implements SegRange {
        /**
         * The LinkedHashSet drops duplicates and keeps first-seen order, so EnumRange("a", "b",
         * "a") yields "a", "b" with size 2.
         */
        private Set<String> enums = new LinkedHashSet<String>();

        public EnumRange(String... enums) {
            if (enums == null || enums.length == 0) {
                throw new RuntimeException("Illegal constructor arguments.");
            }
            for (String e : enums) {
                this.enums.add(e);
            }
        }

        private final class EnumRangeIter implements CloneableIterator<String> {
            private Set<String> enums;

            private Iterator<String> iter;

            public EnumRangeIter(Set<String> enums) {
                this.enums = enums;
                iter = this.enums.iterator();
            }

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public String next() {
                return iter.next();
            }

            @Override
            public CloneableIterator<String> clone() {
                return new EnumRangeIter(enums);
            }
        }

        @Override
        public CloneableIterator<String> iterator() {
            return new EnumRangeIter(enums);
        }

        @Override
        public long size() {
            return enums.size();
        }
    }

    /**
     * randness is the draw window at each level: 1 yields combinations in plain range order, and
     * larger values let more pending values compete for each pick.
     */
    public RandSeq(int randness, SegRange... segRanges) {
        if (randness < 1 || segRanges == null || segRanges.length == 0) {
            throw new RuntimeException("Illegal constructor arguments!");
        }
        this.randness = randness;
        this.segRanges = segRanges;
    }

    /**
     * Strings in one pass, the product of all range sizes; IntRange(1, 3) with EnumRange("a", "b")
     * gives 3 * 2 = 6.
     */
    public long uniqness() {
        long ret = 0;
        for (SegRange sr : segRanges) {
            if (ret == 0)
                ret = sr.size();
            else
                ret *= sr.size();
        }
        return ret;
    }

    private int randness;

    /**
     * cur is this level's value (null at the root), children are drawn subtrees still available,
     * and childIter supplies more values once children run out; leaves have neither.
     */
    private static class SegNode {
        private String cur;
        private List<SegNode> children;

        private Iterator<String> childIter;

        public boolean isFinished() {
            return children.isEmpty();
        }
    }

    private SegRange[] segRanges;
    private transient RuntimeSeq rs = null;

    private Random rand = new Random();

    /**
     * After uniqness() strings a new pass begins, so values repeat across passes but not within
     * one.
     */
    @Override
    public boolean hasNext() {
        return true;
    }

    /**
     * Synchronized because all callers share rs; a RuntimeSeqRefreshException means the pass ran
     * dry during this call, so the answer comes from a new pass.
     */
    @Override
    public synchronized String next() {
        if (rs == null || !rs.hasNext()) {
            rs = new RuntimeSeq();
        }

        try {
            return rs.next();
        } catch (RuntimeSeqRefreshException e) {
            rs = new RuntimeSeq();
            return rs.next();
        }
    }

    private static final class RuntimeSeqRefreshException extends RuntimeException {
        private static final long serialVersionUID = 179475654213413913L;

        /**
         * Skipping the stack trace keeps this exception cheap, since it steers normal control
         * flow.
         */
        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    /**
     * Thrown upward out of constructOne so the parent removes the node it just entered; leaf true
     * means a used leaf that completed the string, false means an exhausted inner node, so another
     * sibling is tried.
     */
    private static final class ChildDelException extends Exception {
        private static final long serialVersionUID = -1698558066692055092L;

        private boolean leaf;

        public ChildDelException(boolean leaf) {
            this.leaf = leaf;
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }

    }

    private class RuntimeSeq implements Iterator<String> {
        private List<CloneableIterator<String>> loopIters;
        private SegNode root;

        public RuntimeSeq() {
            this.loopIters = new ArrayList<CloneableIterator<String>>(segRanges.length);
            for (SegRange sr : segRanges) {
                this.loopIters.add(sr.iterator());
            }
        }

        @Override
        public boolean hasNext() {
            // The pass continues while level 0 has undrawn values or the root still holds drawn
            // children.
            return this.loopIters.get(0).hasNext() || (root != null && !root.isFinished());
        }

        @Override
        public String next() {
            if (root == null) {
                root = buildRandnessTree(null, 0);
            }

            List<String> retList = new ArrayList<String>();
            try {
                constructOne(retList, root, 0);
            } catch (ChildDelException e) {
                // Only an exhausted root gets here; with level 0 also used up, the pass is over.
                if (!hasNext()) {
                    throw new RuntimeSeqRefreshException();
                }
                root = buildRandnessTree(null, 0);
                try {
                    constructOne(retList, root, 0);
                } catch (ChildDelException ex) {
                    throw new RuntimeException("Impossible.");
                }
            }

            // joining every prefix string
            StringBuilder ret = new StringBuilder();
            for (String s : retList) {
                ret.append(s);
            }
            return ret.toString();
        }

        private void constructOne(List<String> retList, SegNode thisNode, int curLevel)
                throws ChildDelException {

            if (curLevel != 0) { // the root omitted
                retList.add(thisNode.cur);
            }

            while (true) {
                if (thisNode.children == null || thisNode.children.isEmpty()) { // NO CHILDREN TO ITERATE ON
                    // 1. 如果孩子Iterator里有东西 -> 创建个新的子树, 并尝试迭代
                    // 2. 如果当前是最后一层-> 没希望了
                    // 3. 否则 -> 告诉上层删除这个子树 (从而使上层, 如果有的话, 兄弟节点可以有机会被选中)

                    if (thisNode.childIter != null && thisNode.childIter.hasNext()) {
                        // 重新生成一棵子树
                        List<SegNode> children = new ArrayList<SegNode>();
                        // Draws up to randness more values for this level, builds their subtrees,
                        // then picks again.
                        List<String> vals = this.drawVals(thisNode.childIter);
                        for (String val : vals) {
                            children.add(this.buildRandnessTree(val, curLevel + 1));
                        }
                        thisNode.children.addAll(children);

                        // 重新开始迭代
                        if (!_fetchNextChild(retList, thisNode, curLevel))
                            break;
                    } else {
                        // Reaching a leaf completes the string; throwing removes the leaf so its
                        // combination is not produced again in this pass.
                        if (curLevel == loopIters.size()) { // 已经是最后一层
                            throw new ChildDelException(true);
                        } else {
                            if (curLevel != 0) { // 不是根
                                // An exhausted inner node withdraws its own value first, so
                                // retList stays a valid prefix for the next child tried.
                                retList.remove(retList.size() - 1);
                            }
                            throw new ChildDelException(false);
                        }
                    }
                } else {
                    if (!_fetchNextChild(retList, thisNode, curLevel))
                        break;
                }
            }
        }

        /**
         * 从子树中取一个符合条件的
         *
         * @param retList
         * @param thisNode
         * @param curLevel
         * @return true if should redo this process, otherwise false
         */
        private boolean _fetchNextChild(List<String> retList, SegNode thisNode, int curLevel) {
            // 从随机的孩子那取
            int randIdx = (int) (rand.nextDouble() * thisNode.children.size());
            // randIdx is uniform over drawn children: with 3 children, nextDouble 0.7 gives (int)
            // 2.1 = 2.
            try {
                constructOne(retList, thisNode.children.get(randIdx), curLevel + 1);
                return false;
            } catch (ChildDelException e) {
                // The child is gone either way: a used leaf means the string is built (false), an
                // exhausted subtree means another child must be tried (true).
                thisNode.children.remove(randIdx);
                if (e.leaf) {
                    return false;
                }
            }

            return true;
        }

        private SegNode buildRandnessTree(String cur, int childIterIdx) {
            SegNode ret = new SegNode();

            ret.cur = cur;
            if (childIterIdx < this.loopIters.size()) {
                // Level 0 uses the pass's own iterator so it advances across the whole pass;
                // deeper levels clone theirs, giving each subtree a full sweep of its segment.
                ret.childIter = childIterIdx == 0 ? this.loopIters.get(childIterIdx)
                        : this.loopIters.get(childIterIdx).clone();

                List<SegNode> children = new ArrayList<SegNode>();
                List<String> vals = this.drawVals(ret.childIter);
                for (String val : vals) {
                    children.add(this.buildRandnessTree(val, childIterIdx + 1));
                }

                ret.children = children;
            }
            return ret;
        }

        private List<String> drawVals(Iterator<String> iter) {
            if (iter == null || !iter.hasNext()) {
                return null;
            }

            List<String> ret = new ArrayList<String>();
            for (int i = 0; i < randness && iter.hasNext(); i++) {
                ret.add(iter.next());
            }
            return ret;
        }
    }
}
