/*
 * Renders the chapter-section tree as an expandable list with two row types and tracks one
 * selected node, which both row types highlight. Rows at level 0 or 1 use the chapter layout and
 * deeper rows the indented section layout. Setting a new list selects its first leaf before
 * binding, and updateCurrKnowledgeTreeData moves the selection and rebinds every row. Every item
 * must be a BookChapterSectionTreeData, since each step casts to it.
 */
package com.xh.lkrdstu.ui.jingzhun.xuezhilu

import android.widget.TextView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.common.util.Utils
import com.xh.lkrdstu.R
import com.xh.lkrdstu.ui.jingzhun.xuezhilu.XueZhiLuLibraryReqManger.BookChapterSectionTreeData

/**
 * 左侧章节树：章（可展开）与讲次/小节两种节点，记录当前选中的叶子节点
 */
class XueZhiLuNodeAdapter : BaseNodeAdapter() {

    private var mCurrKnowledgeTreeData: BookChapterSectionTreeData? = null

    init {
        addNodeProvider(ChapterNodeProvider())
        addNodeProvider(SectionNodeProvider())
    }

    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        val node = data[position] as BookChapterSectionTreeData
        // Levels 0 and 1 both map to TYPE_CHAPTER, so the book root and its chapters share a
        // layout.
        return if (node.level <= 1) TYPE_CHAPTER else TYPE_SECTION
    }

    /**
     * 设置数据时默认选中第一个叶子节点
     */
    override fun setNewInstance(list: MutableList<BaseNode>?) {
        // The selection is set before super so the first bind already highlights it; a null list
        // clears it.
        mCurrKnowledgeTreeData = list?.let { findFirstLeaf(it) }
        super.setNewInstance(list)
    }

    fun getCurrKnowledgeTreeData(): BookChapterSectionTreeData? {
        return mCurrKnowledgeTreeData
    }

    fun updateCurrKnowledgeTreeData(data: BookChapterSectionTreeData) {
        mCurrKnowledgeTreeData = data
        notifyDataSetChanged()
    }

    /**
     * Searches depth-first over the display children, and the first node whose childNode is null
     * or empty wins. For example, a chapter with no sections is returned before any later
     * chapter's sections are visited.
     */
    private fun findFirstLeaf(nodes: List<BaseNode>): BookChapterSectionTreeData? {
        for (node in nodes) {
            val childNode = node.childNode
            if (childNode.isNullOrEmpty()) {
                return node as BookChapterSectionTreeData
            }
            findFirstLeaf(childNode)?.let { return it }
        }
        return null
    }

    private fun isCurrent(item: BaseNode): Boolean {
        // Compared by reference, so only the exact node instance from the current list is
        // highlighted.
        return item === mCurrKnowledgeTreeData
    }

    /**
     * 章节点，右侧显示展开状态
     */
    inner class ChapterNodeProvider : BaseNodeProvider() {
        override val itemViewType: Int = TYPE_CHAPTER
        override val layoutId: Int = R.layout.item_xue_zhi_lu_node_chapter

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            val node = item as BookChapterSectionTreeData
            helper.setText(R.id.tvNodeName, node.name)
            helper.getView<TextView>(R.id.tvNodeName).isSelected = isCurrent(item)
            helper.setText(R.id.tvNodeArrow, if (node.childNode.isNullOrEmpty()) "" else if (node.isExpanded) "▼" else "▶")
        }
    }

    /**
     * 讲次/小节节点，按层级缩进
     */
    inner class SectionNodeProvider : BaseNodeProvider() {
        override val itemViewType: Int = TYPE_SECTION
        override val layoutId: Int = R.layout.item_xue_zhi_lu_node_section

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            val node = item as BookChapterSectionTreeData
            val tvName = helper.getView<TextView>(R.id.tvNodeName)
            tvName.text = node.name
            tvName.isSelected = isCurrent(item)
            // The indent grows by one dp_20 per level past 1: level 2 gets one step and level 3
            // gets two.
            tvName.setPadding(Utils.getDimension(R.dimen.dp_20) * (node.level - 1), 0, 0, 0)
            helper.setText(R.id.tvNodeArrow, if (node.childNode.isNullOrEmpty()) "" else if (node.isExpanded) "▼" else "▶")
        }
    }

    companion object {
        private const val TYPE_CHAPTER = 1
        private const val TYPE_SECTION = 2
    }
}
