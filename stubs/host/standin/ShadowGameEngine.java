/*
 * Stand-in for the game's native script engine (libpge), which this project does not have: a
 * Robolectric shadow that answers the 20 native methods of com.jalvedex.game.GameEngine. It runs a
 * small text script and calls back into GameEngine the way the native engine would. Every event is
 * printed to System.out as a line starting with "pge: ".
 */
package standin;

import android.view.MotionEvent;
import com.jalvedex.game.GameEngine;
import com.jalvedex.game.ObjJavaCallback;
import com.jalvedex.game.ObjNative;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(GameEngine.class)
public class ShadowGameEngine extends ShadowViewGroup {

	/** One statement: [$var =] callee arg ... */
	static class Stmt {
		int line;
		String var;
		String callee;
		List<Arg> args = new ArrayList<Arg>();
	}

	/** One argument: kind is 'n' number, '"' byte[], '\'' String, '$' variable, '@' function, '[' Vector, '{' HashMap, '0' null. */
	static class Arg {
		char kind;
		String text;
		List<Arg> items = new ArrayList<Arg>();
	}

	@RealObject
	private GameEngine real;

	private final Map<String, List<Stmt>> functions = new LinkedHashMap<String, List<Stmt>>();
	private final Map<String, Object> vars = new HashMap<String, Object>();
	private final Map<Integer, String> lineVars = new HashMap<Integer, String>();
	/** An ObjNative's addr is the index of its function name here. */
	private final List<String> handles = new ArrayList<String>();
	private final Map<Object, Object> restable = new HashMap<Object, Object>();
	/** Set from the debugger's socket thread, read by the script's. */
	private final Set<Integer> breakLines = ConcurrentHashMap.newKeySet();
	private final ArrayDeque<String> stack = new ArrayDeque<String>();
	private int pc;
	private int frames;
	/** The running status and its on/off value from toggleRunningStatus: 2 and 3 (on) step. */
	private volatile int status, statusValue;
	/** Counts toggleRunningStatus calls: a stop lasts until the next one. */
	private volatile int toggles;

	/** The value of a script variable, for the code that drives a script. */
	public Object var(String name) {
		return vars.get(name);
	}

	// ---- natives ----

	@Implementation
	protected void init(byte[] data, int width, int height) {
		functions.clear();
		vars.clear();
		lineVars.clear();
		parse(new String(data, StandardCharsets.UTF_8));
		out("init " + width + "x" + height + ", " + functions.size() + " functions");
	}

	@Implementation
	protected void appendScript(byte[] script, int len) {
		parse(new String(script, 0, len, StandardCharsets.UTF_8));
	}

	@Implementation
	protected Object call2(String method, Object[] params) {
		if (!functions.containsKey(method)) {
			out("no function " + method);
			return null;
		}
		Object result = run(method, params);
		out("call " + method + "(" + show(params, ", ") + ") -> " + show(result));
		return result;
	}

	@Implementation
	protected Object callfunc2(Object obj, Object[] params) {
		try {
			if (obj instanceof ObjJavaCallback) {
				return realMethod(GameEngine.class.getDeclaredMethod("callobj", ObjJavaCallback.class, Object[].class))
						.invoke(real, obj, params);
			}
			if (obj instanceof ObjNative) {
				Field addr = ObjNative.class.getDeclaredField("addr");
				addr.setAccessible(true);
				return call2(handles.get((int) addr.getLong(obj)), params);
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@Implementation
	protected void touchobj(Object obj) {
	}

	@Implementation
	protected void putrestable(Object key, Object value) {
		restable.put(key instanceof byte[] ? new String((byte[]) key, StandardCharsets.UTF_8) : key, value);
		out("restable " + show(key) + " = " + show(value));
	}

	@Implementation
	protected void done() {
		functions.clear();
		vars.clear();
		lineVars.clear();
		restable.clear();
		out("done");
	}

	@Implementation
	protected void glInit() {
		out("glInit");
	}

	@Implementation
	protected void glResize(int w, int h) {
		out("glResize " + w + " " + h);
	}

	@Implementation
	protected void glRender() {
		// every frame is counted; only the first is printed
		if (frames++ == 0)
			out("glRender");
	}

	@Implementation
	protected void glScaleTo(float x, float y) {
		out("glScaleTo " + x + " " + y);
	}

	@Implementation
	protected boolean glTouchEvent(MotionEvent event) {
		out("glTouchEvent " + event.getAction() + " -> false");
		return false;
	}

	@Implementation
	protected boolean glKeyEvent(int action, int left, int right) {
		out("glKeyEvent " + action + " " + left + " " + right + " -> false");
		return false;
	}

	@Implementation
	protected int getPC() {
		return pc;
	}

	@Implementation
	protected int getActionLength() {
		int n = 0;
		for (List<Stmt> body : functions.values()) {
			n += body.size();
		}
		return n;
	}

	@Implementation
	protected int getNodeLength() {
		return functions.size();
	}

	@Implementation
	protected byte[] getStack() {
		return String.join("\n", stack).getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected byte[] getData(long handle) {
		String var = lineVars.get((int) handle);
		return (var == null ? "" : show(vars.get(var))).getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected boolean toggleBreakPoint(int pc, boolean enable) {
		if (enable) {
			breakLines.add(pc);
		} else {
			breakLines.remove(pc);
		}
		return true;
	}

	@Implementation
	protected int toggleRunningStatus(int status, int pc) {
		int previous = this.status;
		this.status = status;
		statusValue = pc;
		toggles++;
		return previous;
	}

	// ---- running ----

	private Object run(String name, Object[] params) {
		stack.push(name);
		try {
			for (Stmt s : functions.get(name)) {
				pc = s.line;
				try {
					stopAt(s.line);
					Object[] args = new Object[s.args.size()];
					for (int i = 0; i < args.length; i++) {
						args[i] = value(s.args.get(i), params);
					}
					if (s.callee.equals("return")) {
						return args.length > 0 ? args[0] : null;
					}
					if (s.callee.equals("print")) {
						out("print " + show(args, " "));
						continue;
					}
					Object result;
					if (s.callee.matches("-?[0-9]+")) {
						result = realMethod(GameEngine.class.getDeclaredMethod("javafunc", int.class, int.class, Object[].class, int.class))
								.invoke(real, Integer.parseInt(s.callee), args.length, args, s.line);
					} else {
						result = callNamed(s.callee, args);
					}
					if (s.var != null) {
						vars.put(s.var, result);
					}
					out(s.line + " " + s.callee + " -> " + show(result));
				} catch (Exception e) {
					Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
					out(s.line + " " + s.callee + " failed: " + t);
				}
			}
			return null;
		} finally {
			stack.pop();
		}
	}

	/**
	 * Plays the native engine's stop: before a breakpoint line (running) or before each statement
	 * (stepping), calls debugwait again and again until the debugger toggles the running status.
	 */
	private void stopAt(int line) throws Exception {
		boolean stepping = (status == 2 || status == 3) && statusValue != 0;
		if (!stepping && !breakLines.contains(line)) {
			return;
		}
		Method debugwait = realMethod(GameEngine.class.getDeclaredMethod("debugwait", int.class));
		for (int seen = toggles; toggles == seen;) {
			debugwait.invoke(real, line);
		}
	}

	private Object value(Arg a, Object[] params) {
		switch (a.kind) {
		case 'n':
			return Integer.valueOf(a.text);
		case '"':
			return a.text.getBytes(StandardCharsets.UTF_8);
		case '\'':
			return a.text;
		case '$':
			if (Character.isDigit(a.text.charAt(0))) {
				int i = Integer.parseInt(a.text);
				return params != null && i >= 1 && i <= params.length ? params[i - 1] : null;
			}
			return vars.get(a.text);
		case '@':
			if (!handles.contains(a.text)) {
				handles.add(a.text);
			}
			return new ObjNative(handles.indexOf(a.text));
		case '[': {
			Vector<Object> v = new Vector<Object>();
			for (Arg item : a.items) {
				v.add(value(item, params));
			}
			return v;
		}
		case '{': {
			HashMap<Object, Object> m = new HashMap<Object, Object>();
			for (int i = 0; i < a.items.size(); i += 2) {
				m.put(value(a.items.get(i), params), value(a.items.get(i + 1), params));
			}
			return m;
		}
		default:
			return null;
		}
	}

	/** The GameEngine method (of any visibility, own or inherited) of that name taking that many arguments. */
	private Object callNamed(String name, Object[] args) throws Exception {
		for (Class<?> c = real.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
					continue;
				}
				Object[] converted = convert(m.getParameterTypes(), args);
				if (converted != null) {
					return realMethod(m).invoke(real, converted);
				}
			}
		}
		throw new NoSuchMethodException(name + " taking " + args.length + " arguments");
	}

	/** byte[] to String, Integer to int/long/float/boolean, Vector to Object[]; null when an argument does not fit. */
	private static Object[] convert(Class<?>[] types, Object[] args) {
		Object[] converted = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			Class<?> t = types[i];
			if (a instanceof byte[] && t == String.class) {
				a = new String((byte[]) a, StandardCharsets.UTF_8);
			} else if (a instanceof Integer && (t == long.class || t == Long.class)) {
				a = ((Integer) a).longValue();
			} else if (a instanceof Integer && (t == float.class || t == Float.class)) {
				a = ((Integer) a).floatValue();
			} else if (a instanceof Integer && (t == boolean.class || t == Boolean.class)) {
				a = ((Integer) a).intValue() != 0;
			} else if (a instanceof Vector && t == Object[].class) {
				a = ((Vector<?>) a).toArray();
			}
			Class<?> boxed = t == int.class ? Integer.class : t == long.class ? Long.class
					: t == float.class ? Float.class : t == boolean.class ? Boolean.class : t;
			if (a == null ? t.isPrimitive() : !boxed.isInstance(a)) {
				return null;
			}
			converted[i] = a;
		}
		return converted;
	}

	private static Method realMethod(Method m) {
		m.setAccessible(true);
		return m;
	}

	// ---- printing ----

	private static void out(String line) {
		System.out.println("pge: " + line);
	}

	private static String show(Object[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			sb.append(i > 0 ? separator : "").append(show(values[i]));
		}
		return sb.toString();
	}

	private static String show(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof byte[]) {
			return "\"" + new String((byte[]) v, StandardCharsets.UTF_8) + "\"";
		}
		if (v instanceof Vector) {
			return "[" + show(((Vector<?>) v).toArray(), " ") + "]";
		}
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() > 1 ? " " : "").append(show(e.getKey())).append(" ").append(show(e.getValue()));
			}
			return sb.append("}").toString();
		}
		if (v instanceof Number || v instanceof String) {
			return v.toString();
		}
		return v.getClass().getSimpleName();
	}

	// ---- parsing ----

	private String text;
	private int at;
	private int line;

	/** Adds the functions of a script text; a function of the same name is replaced. */
	private void parse(String script) {
		String[] lines = script.split("\n", -1);
		String name = null;
		List<Stmt> body = null;
		for (line = 1; line <= lines.length; line++) {
			text = lines[line - 1];
			at = 0;
			String word = word();
			if (word.isEmpty()) {
				continue;
			}
			if (word.equals("function")) {
				if (name != null) {
					throw error("function inside function " + name);
				}
				name = word();
				body = new ArrayList<Stmt>();
				if (name.isEmpty() || !word().isEmpty()) {
					throw error("expected: function NAME");
				}
			} else if (word.equals("end")) {
				if (name == null || !word().isEmpty()) {
					throw error("end without function");
				}
				functions.put(name, body);
				name = null;
			} else {
				if (name == null) {
					throw error("statement outside a function");
				}
				Stmt s = new Stmt();
				s.line = line;
				skipSpace();
				if (word.startsWith("$") && at < text.length() && text.charAt(at) == '=') {
					at++;
					s.var = word.substring(1);
					lineVars.put(line, s.var);
					word = word();
				}
				if (word.isEmpty()) {
					throw error("missing callee");
				}
				s.callee = word;
				for (Arg a = arg(); a != null; a = arg()) {
					s.args.add(a);
				}
				body.add(s);
			}
		}
		if (name != null) {
			throw error("function " + name + " has no end");
		}
	}

	private void skipSpace() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
	}

	/** A bare word up to white space, ']' or '}'; empty at the end of the line or at a comment. */
	private String word() {
		skipSpace();
		int start = at;
		if (at < text.length() && text.charAt(at) == '#') {
			at = text.length();
			return "";
		}
		while (at < text.length() && !Character.isWhitespace(text.charAt(at)) && text.charAt(at) != ']' && text.charAt(at) != '}') {
			at++;
		}
		return text.substring(start, at);
	}

	/** The next argument, or null at the end of the line, a comment, ']' or '}'. */
	private Arg arg() {
		skipSpace();
		if (at >= text.length()) {
			return null;
		}
		char c = text.charAt(at);
		Arg a = new Arg();
		if (c == '#' || c == ']' || c == '}') {
			return null;
		} else if (c == '"' || c == '\'') {
			a.kind = c;
			StringBuilder sb = new StringBuilder();
			for (at++; at < text.length() && text.charAt(at) != c; at++) {
				char ch = text.charAt(at);
				if (ch == '\\' && at + 1 < text.length()) {
					ch = text.charAt(++at);
					ch = ch == 'n' ? '\n' : ch;
				}
				sb.append(ch);
			}
			if (at++ >= text.length()) {
				throw error("unclosed " + c);
			}
			a.text = sb.toString();
		} else if (c == '[' || c == '{') {
			a.kind = c;
			at++;
			for (Arg item = arg(); item != null; item = arg()) {
				a.items.add(item);
			}
			char close = c == '[' ? ']' : '}';
			if (at >= text.length() || text.charAt(at) != close) {
				throw error("missing " + close);
			}
			at++;
			if (c == '{' && a.items.size() % 2 != 0) {
				throw error("{..} needs key value pairs");
			}
		} else {
			String w = word();
			if (w.equals("null")) {
				a.kind = '0';
			} else if ((w.startsWith("$") || w.startsWith("@")) && w.length() > 1) {
				a.kind = w.charAt(0);
				a.text = w.substring(1);
			} else if (w.matches("-?[0-9]+")) {
				a.kind = 'n';
				a.text = w;
			} else {
				throw error("bad argument " + w);
			}
		}
		return a;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("script line " + line + ": " + message);
	}
}
