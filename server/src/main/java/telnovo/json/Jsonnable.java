package telnovo.json;

import java.io.PrintWriter;

public interface Jsonnable {

	public abstract void printJson(PrintWriter out);

	public abstract String toJson();

}
