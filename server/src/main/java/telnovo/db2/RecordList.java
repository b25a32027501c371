package telnovo.db2;

import java.util.ArrayList;
import java.util.List;

import telnovo.json.Json;

/**
 * Rows of a query, with the name and type of each result column (meta).
 */
public class RecordList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * A result column: name and type ("integer", "string", "date", "boolean", "number", "text").
	 */
	public static class Column extends Json<Column> {

		private static final long serialVersionUID = 1L;

		public Column(String name, String type) {
			set("name", name);
			set("type", type);
		}

		public String getName() {
			return getString("name");
		}
	}

	private List<Column> meta;

	public List<Column> getMeta() {
		return meta;
	}

	public void setMeta(List<Column> meta) {
		this.meta = meta;
	}

	public Json getJson() {
		Json j = new Json();
		j.set("list", this);
		if (meta != null)
			j.set("meta", meta);
		return j;
	}
}
