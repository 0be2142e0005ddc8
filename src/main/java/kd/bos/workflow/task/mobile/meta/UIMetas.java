/*
 * Builds a tree of control metadata through chained setters. Each setter stores one short property
 * key, such as fc or bc, in an insertion-ordered map and returns this. toMap copies the properties
 * and converts the children recursively, so the tree can be changed and converted again.
 */
package kd.bos.workflow.task.mobile.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 运行时构建的控件元数据：类型、标识、样式属性与子控件，toMap() 为发给客户端的元数据。
 * 外边距、内边距按上、右、下、左给出；边框值中的下划线代表空格（如 1px_solid_#FDA32B）。
 */
public class UIMetas {
	private final Map<String, Object> props = new LinkedHashMap<>();
	private final List<UIMetas> children = new ArrayList<>();

	/**
	 * type and key are stored first, so they lead the map that toMap returns.
	 */
	public UIMetas(String type, String key) {
		props.put("type", type);
		props.put("key", key);
	}

	private UIMetas set(String name, Object value) {
		props.put(name, value);
		return this;
	}

	/**
	 * Maps up to four values to t, r, b and l in that order and ignores any extra values. Nulls
	 * and empty strings are left out, integers gain px, and underscores in strings become spaces.
	 * For example, {8, null, 0, 4} gives {t=8px, b=0px, l=4px}.
	 */
	private static Map<String, Object> sides(Object[] values) {
		Map<String, Object> map = new LinkedHashMap<>();
		String[] names = {"t", "r", "b", "l"};
		for (int i = 0; i < names.length && i < values.length; i++) {
			Object value = values[i] instanceof String ? ((String) values[i]).replace('_', ' ') : values[i];
			if (value != null && !"".equals(value)) {
				map.put(names[i], value instanceof Integer ? value + "px" : value);
			}
		}
		return map;
	}

	public UIMetas getChild(int index) {
		return children.get(index);
	}

	public UIMetas appendChild(UIMetas child) {
		children.add(child);
		return this;
	}

	public UIMetas setText(String text) {
		return set("text", text);
	}

	public UIMetas setWidth(String width) {
		return set("w", width);
	}

	public UIMetas setHeight(String height) {
		return set("h", height);
	}

	public UIMetas setRadioGroup(String radioGroup) {
		return set("radioGroup", radioGroup);
	}

	public UIMetas setTextAlign(String textAlign) {
		return set("ta", textAlign);
	}

	public UIMetas setShowStyle(String showStyle) {
		return set("showStyle", showStyle);
	}

	public UIMetas setRadius(String radius) {
		return set("br", radius);
	}

	public UIMetas setForeColor(String foreColor) {
		return set("fc", foreColor);
	}

	public UIMetas setBackColor(String backColor) {
		return set("bc", backColor);
	}

	public UIMetas setWrap(String wrap) {
		return set("wrap", wrap);
	}

	public UIMetas setFontSize(String fontSize) {
		return set("fs", fontSize);
	}

	public UIMetas setMargin(Integer[] margin) {
		return set("m", sides(margin));
	}

	public UIMetas setPadding(Integer[] padding) {
		return set("p", sides(padding));
	}

	public UIMetas setBorder(String[] border) {
		return set("b", sides(border));
	}

	public UIMetas setClickable(boolean clickable) {
		return set("clickable", clickable);
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>(props);
		// A control without children gets no items key at all, not an empty list.
		if (!children.isEmpty()) {
			List<Object> items = new ArrayList<>();
			for (UIMetas child : children) {
				items.add(child.toMap());
			}
			map.put("items", items);
		}
		return map;
	}
}
