package game.menu;

import ralrarex.android.io.StringUtils;

final class ConfigEntry {
	public String description; // 描述
	public int index; // 编号
	public String name; // 名称
	private int extra; // 附加值
	public int amount; // 数值
	
	/**
	 * 由一行数据构建条目
	 * 
	 * @param line 数据所在行
	 */
	public ConfigEntry(String line) {
		// The first three tab-separated fields must be integers; otherwise parsing throws.
		String[] parts = StringUtils.splitTrimmed(line, "\t"); // 按 tab 分割数据行
		index = Integer.parseInt(parts[0]); // index
		amount = Integer.parseInt(parts[1]); // amount
		extra = Integer.parseInt(parts[2]); // extra
		// The name and description are optional and default to empty.
		name = 3 < parts.length ? parts[3] : ""; // name
		// "<pid>" is replaced with 25.
		description = 4 < parts.length ? StringUtils.replaceAll(parts[4], "<pid>", String.valueOf(25)) : ""; // description
	}
}
