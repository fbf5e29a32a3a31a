/*
 * Turns the rich text editor's toolbar setting into a semicolon-separated list of localized
 * toolbar labels. convert accepts the setting as a map or as JSON text and reads its toolbarItems
 * list of item ids. In list order, it appends the label of each id found in the table built by
 * getItemAliasMap and skips ids not in the table. A blank value gives null, while an empty map or
 * a list with no known ids gives an empty string.
 */
package kd.bos.designer.property.alias;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;

public class ToolbarItemsConverter extends AbstractPropertyConverter {

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public Object convert(Object value) {

        // StringUtils.isBlank takes the raw object, so null and blank text stop here before any
        // parsing.
        if (StringUtils.isBlank(value)) {
            return null;
        }

        // the value arrives either as a map or as its JSON text
        Map<String, Object> toolbarItems = value instanceof Map ? (Map<String, Object>) value : SerializationUtils.fromJsonString(((String) value), Map.class);

        StringBuilder aliasBuilder = new StringBuilder();
        // An empty map skips the lookup and yields an empty string.
        if (!CollectionUtils.isEmpty(toolbarItems)) {
            Map<String, String> itemAliasMap = getItemAliasMap();

            // A non-empty map must hold a list of string ids under toolbarItems, since the loop
            // below iterates it directly.
            List<String> checkItems = (List<String>) toolbarItems.get("toolbarItems");

            // For example, ids [bold, italic, undo] give the bold/italic/underline label, then the
            // undo/redo label, joined by a semicolon; italic has no entry of its own and is
            // dropped.
            for (String checkItem : checkItems) {
                if (itemAliasMap.containsKey(checkItem)) {
                    aliasBuilder.append(aliasBuilder.length() == 0 ? "" : ";").append(itemAliasMap.get(checkItem));
                }
            }
        }

        return aliasBuilder.toString();
    }

    /**
     * Builds a new table of 33 toolbar ids and their localized labels on every call, loading each
     * label by its resource key from the bos-designer-plugin project. An initial capacity of 64
     * with the default load factor of 0.75 allows 48 entries before resizing, so the 33 puts never
     * rehash.
     */
    private Map<String, String> getItemAliasMap() {
        Map<String, String> itemAliasMap = new HashMap<>(64);
        itemAliasMap.put("customprint", ResManager.loadKDString("打印","ToolbarItemsConverter_0", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("custompreview", ResManager.loadKDString("预览","ToolbarItemsConverter_1", BOS_DESIGNER_PLUGIN));
        // One id stands for a whole button group: undo carries the undo/redo label, and cut, bold,
        // subscript, forecolor, bullist, alignleft and outdent likewise label their groups, so
        // only these ids from each group appear in the output.
        itemAliasMap.put("undo", ResManager.loadKDString("撤销/重做","ToolbarItemsConverter_2", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("restoredraft", ResManager.loadKDString("恢复上次草稿","ToolbarItemsConverter_3", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("pastetext", ResManager.loadKDString("粘贴为文本","ToolbarItemsConverter_4", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("cut", ResManager.loadKDString("剪切/复制/粘贴","ToolbarItemsConverter_5", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("bold", ResManager.loadKDString("粗体/斜体/下划线","ToolbarItemsConverter_6", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("strikethrough", ResManager.loadKDString("删除线","ToolbarItemsConverter_7", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("subscript", ResManager.loadKDString("下标/上标","ToolbarItemsConverter_8", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("hr", ResManager.loadKDString("水平分割线","ToolbarItemsConverter_9", BOS_DESIGNER_PLUGIN));

        itemAliasMap.put("pagebreak", ResManager.loadKDString("分页符","ToolbarItemsConverter_10", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("removeformat", ResManager.loadKDString("清除格式","ToolbarItemsConverter_11", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("forecolor", ResManager.loadKDString("文字/背景颜色","ToolbarItemsConverter_12", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("formatselect", ResManager.loadKDString("标题","ToolbarItemsConverter_13", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("fontselect", ResManager.loadKDString("字体","ToolbarItemsConverter_14", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("fontsizeselect", ResManager.loadKDString("字号","ToolbarItemsConverter_15", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("bullist", ResManager.loadKDString("无序/有序列表","ToolbarItemsConverter_16", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("alignleft", ResManager.loadKDString("左/中/右对齐","ToolbarItemsConverter_17", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("alignjustify", ResManager.loadKDString("两端对齐","ToolbarItemsConverter_18", BOS_DESIGNER_PLUGIN));

        itemAliasMap.put("outdent", ResManager.loadKDString("减少/增加缩进","ToolbarItemsConverter_19", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("indent2em", ResManager.loadKDString("首行缩进","ToolbarItemsConverter_20", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("lineheight", ResManager.loadKDString("设置行高","ToolbarItemsConverter_21", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("link", ResManager.loadKDString("超链接","ToolbarItemsConverter_22", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("image", ResManager.loadKDString("插入图片","ToolbarItemsConverter_23", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("emoticons", ResManager.loadKDString("表情","ToolbarItemsConverter_24", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("charmap", ResManager.loadKDString("特殊符号","ToolbarItemsConverter_25", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("media", ResManager.loadKDString("插入媒体","ToolbarItemsConverter_26", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("anchor", ResManager.loadKDString("锚点","ToolbarItemsConverter_27", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("searchreplace", ResManager.loadKDString("查找和替换","ToolbarItemsConverter_28", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("table", ResManager.loadKDString("表格","ToolbarItemsConverter_29", BOS_DESIGNER_PLUGIN));

        itemAliasMap.put("codesample", ResManager.loadKDString("插入代码","ToolbarItemsConverter_30", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("code", ResManager.loadKDString("源代码","ToolbarItemsConverter_31", BOS_DESIGNER_PLUGIN));
        itemAliasMap.put("fullscreen", ResManager.loadKDString("全屏","ToolbarItemsConverter_32", BOS_DESIGNER_PLUGIN));
        // The table is not cached; each convert call rebuilds it and reloads all 33 labels.
        return itemAliasMap;
    }
}
