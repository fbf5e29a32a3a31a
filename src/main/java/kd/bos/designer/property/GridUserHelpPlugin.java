/*
 * Fills the fields of a grid usage help form with localized text as soon as its new data model is
 * created. Each setValue pairs a form field key with a string from ResManager.loadKDString, looked
 * up by a resource ID in the bos-designer-plugin set. The fields make up two tables of
 * function-name and description pairs. The first table covers copying and pasting, and the second
 * covers selecting text, cells and rows. The method only writes values and reads nothing back.
 */
package kd.bos.designer.property;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GridUserHelpPlugin extends AbstractFormPlugin {
	/**
	 * The model is available in afterCreateNewData, so the help text is written here rather than
	 * in initialize; the field keys must match the ones on the form layout.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
        // The first table's two column headers, function and operation, come first, and the
        // function-name and description pairs follow.
        getModel().setValue("textfield3", ResManager.loadKDString("功能", "GridUserHelpPlugin_1", "bos-designer-plugin", new Object[0]));
        getModel().setValue("textfield", ResManager.loadKDString("操作", "GridUserHelpPlugin_2", "bos-designer-plugin", new Object[0]));
        //复制文本
        getModel().setValue("textfield31", ResManager.loadKDString("复制文本", "GridUserHelpPlugin_3", "bos-designer-plugin", new Object[0]));
        // The text-copy description states that a mixed selection of rows, cells and text copies
        // only the smallest unit, which is the text.
        getModel().setValue("textfield2", ResManager.loadKDString("在选中文本后，使用【鼠标右键】或【快捷键】可以实现文本的复制；同时选中了行、单元格及部分文本，将仅复制所选的最小单位，即文本内容。", "GridUserHelpPlugin_4", "bos-designer-plugin", new Object[0]));
        //复制单元格
        getModel().setValue("textfield32", ResManager.loadKDString("复制单元格", "GridUserHelpPlugin_5", "bos-designer-plugin", new Object[0]));
        // Hovering over a cell and right-clicking copies that one cell, and selecting rows and
        // cells together copies only the cells.
        getModel().setValue("textfield4", ResManager.loadKDString("当鼠标悬停在单元格上时，使用【鼠标右键】可复制该单元格；当选中一个或多个单元格，使用【鼠标右键】或【快捷键】可复制选中的单元格；同时选中行和单元格，将只能复制单元格。", "GridUserHelpPlugin_6", "bos-designer-plugin", new Object[0]));
        //复制行
        getModel().setValue("textfield33", ResManager.loadKDString("复制行", "GridUserHelpPlugin_7", "bos-designer-plugin", new Object[0]));
        // Whole-row copy is described as working through the keyboard shortcut only, after the row
        // checkbox has been used.
        getModel().setValue("textfield5", ResManager.loadKDString("通过行选择框选中行，使用【快捷键】可复制整行内容。", "GridUserHelpPlugin_8", "bos-designer-plugin", new Object[0]));
        //粘贴
        getModel().setValue("textfield34", ResManager.loadKDString("粘贴", "GridUserHelpPlugin_9", "bos-designer-plugin", new Object[0]));
        // Paste is described as shortcut-only because the browser does not support right-click
        // paste.
        getModel().setValue("textfield6", ResManager.loadKDString("在分录中，使用【快捷键】可将复制的内容粘贴到选中的单元格（浏览器不支持右键粘贴）。", "GridUserHelpPlugin_10", "bos-designer-plugin", new Object[0]));
        //重复粘贴
        getModel().setValue("textfield35", ResManager.loadKDString("重复粘贴", "GridUserHelpPlugin_11", "bos-designer-plugin", new Object[0]));
        // Repeat paste copies one cell into every selected cell of a contiguous range.
        getModel().setValue("textfield7", ResManager.loadKDString("在分录中，复制一个单元格，选中分录中连续多个单元格，使用【快捷键】粘贴可将一条数据重复粘贴到多个选中的单元格。", "GridUserHelpPlugin_12", "bos-designer-plugin", new Object[0]));
        //块粘贴
        getModel().setValue("textfield351", ResManager.loadKDString("块粘贴", "GridUserHelpPlugin_13", "bos-designer-plugin", new Object[0]));
        // Block paste uses Ctrl+Shift+V, with a separate key combination given for macOS, and
        // fills several cells starting from one selected cell.
        getModel().setValue("textfield71", ResManager.loadKDString("在分录中，复制多个单元格，选中分录的一个单元格，使用【Ctrl+Shift+V】（macOS 请使用 ⌥⌘⇧+v）可将多条数据粘贴至多个单元格。", "GridUserHelpPlugin_14", "bos-designer-plugin", new Object[0]));

        // The second table reuses resource IDs GridUserHelpPlugin_1 and GridUserHelpPlugin_2 for
        // its headers, so editing those resources changes the headers of both tables.
        getModel().setValue("textfield36", ResManager.loadKDString("功能", "GridUserHelpPlugin_1", "bos-designer-plugin", new Object[0]));
        getModel().setValue("textfield8", ResManager.loadKDString("操作", "GridUserHelpPlugin_2", "bos-designer-plugin", new Object[0]));
        //选中文本
        getModel().setValue("textfield311", ResManager.loadKDString("选中文本", "GridUserHelpPlugin_16", "bos-designer-plugin", new Object[0]));
        // Text selection by dragging is described as applying to entries, lists and reports.
        getModel().setValue("textfield21", ResManager.loadKDString("在文本上按下鼠标并进行拖拽，可实现文本的选择，此操作适用于分录、列表及报表。", "GridUserHelpPlugin_17", "bos-designer-plugin", new Object[0]));
        //选中单元格
        getModel().setValue("textfield321", ResManager.loadKDString("选中单元格", "GridUserHelpPlugin_18", "bos-designer-plugin", new Object[0]));
        getModel().setValue("textfield41", ResManager.loadKDString("点击一个单元格，可实现对单个单元格的选择。", "GridUserHelpPlugin_19", "bos-designer-plugin", new Object[0]));
        //选中多个单元格
        getModel().setValue("textfield331", ResManager.loadKDString("选中多个单元格", "GridUserHelpPlugin_20", "bos-designer-plugin", new Object[0]));
        getModel().setValue("textfield51", ResManager.loadKDString("从某一单元格起始，按下鼠标并移动至另一单元格，可实现途径行或列上单元格的连续选择。", "GridUserHelpPlugin_21", "bos-designer-plugin", new Object[0]));
        //选中多区域单元格
        getModel().setValue("textfield341", ResManager.loadKDString("选中多区域单元格", "GridUserHelpPlugin_22", "bos-designer-plugin", new Object[0]));
        // Multi-region selection adds areas with Ctrl or ⌘ on top of an existing cell selection.
        getModel().setValue("textfield61", ResManager.loadKDString("在已选中单个或多个单元格的基础上，按住【Ctrl/⌘】并点击或框选其他区域，可实现对多个单元格的同时选择。", "GridUserHelpPlugin_23", "bos-designer-plugin", new Object[0]));
        //选中行
        getModel().setValue("textfield352", ResManager.loadKDString("选中行", "GridUserHelpPlugin_24", "bos-designer-plugin", new Object[0]));
        getModel().setValue("textfield72", ResManager.loadKDString("通过点击行或行选择框，可实现对应行的选择。", "GridUserHelpPlugin_25", "bos-designer-plugin", new Object[0]));
        //选中连续多行
        getModel().setValue("textfield3511", ResManager.loadKDString("选中连续多行", "GridUserHelpPlugin_26", "bos-designer-plugin", new Object[0]));
        // Shift-click extends a single selected row to a contiguous block of rows.
        getModel().setValue("textfield711", ResManager.loadKDString("在选中单行的基础上，按住【Shift】并点击其他行或行选择框，可实现连续多行的选择。", "GridUserHelpPlugin_27", "bos-designer-plugin", new Object[0]));
        //选中不连续多行
        getModel().setValue("textfield35111", ResManager.loadKDString("选中不连续多行", "GridUserHelpPlugin_28", "bos-designer-plugin", new Object[0]));
        // Ctrl or ⌘ click adds non-adjacent rows; the field keys here do not follow a regular
        // numbering, so check each against the form before renaming.
        getModel().setValue("textfield7111", ResManager.loadKDString("在已选中单行或多行的基础上，按住【Ctrl/⌘】并点击其他行或行选择框，可实现对非连续行的选择。", "GridUserHelpPlugin_29", "bos-designer-plugin", new Object[0]));

    }
}
