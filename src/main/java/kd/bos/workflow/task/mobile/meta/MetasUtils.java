/*
 * Builds UIMetas trees for forms whose controls are added at run time, and pushes selection
 * colours to controls already on a view.
 */
package kd.bos.workflow.task.mobile.meta;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 运行时控件元数据的工具：表单的动态区域骨架、默认面板与标签、选中与未选中的样式。
 */
public class MetasUtils {

	private MetasUtils() {
	}

	/**
	 * 表单动态区域的骨架：表单 → 页签 → 页签页 → 容器（筛选项追加到容器中）。
	 */
	public static UIMetas getMetas(String formId) {
		// The tree is built inside out: form, then tab, then tab page, then container. The
		// container is therefore reached from the returned form by getChild(0) three times.
		UIMetas container = new UIMetas("flexpanel", "flexpanelap");
		UIMetas tabPage = new UIMetas("tabpage", "tabpageap").appendChild(container);
		UIMetas tab = new UIMetas("tab", "tabap").appendChild(tabPage);
		return new UIMetas("form", formId).appendChild(tab);
	}

	public static UIMetas createDefaultPanel(String key) {
		return new UIMetas("flexpanel", key);
	}

	public static UIMetas createDefaultLabel(String key, String text) {
		return new UIMetas("label", key).setText(text);
	}

	/**
	 * 按选中与否设置控件的背景色、边框色与前景色。
	 */
	public static void createChooseMeta(IFormView view, String backColor, String borderColor, String foreColor, String key, boolean selected) {
		// A null or empty key returns without touching the view.
		if (key == null || key.isEmpty()) {
			return;
		}
		Map<String, Object> meta = new HashMap<>();
		meta.put("bc", backColor);
		meta.put("fc", foreColor);
		// Unlike UIMetas.setBorder, the border here is one string with a real space; borderColor
		// #FDA32B gives "1px solid #FDA32B".
		meta.put("b", "1px solid " + borderColor);
		meta.put("selected", selected);
		view.updateControlMetadata(key, meta);
	}
}
