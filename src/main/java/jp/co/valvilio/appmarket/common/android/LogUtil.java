/*
 * Sends messages to Android's log, each prefixed with the short class name of the object or class
 * passed in. It also turns maps, iterables and, in the deprecated variant, arrays and plain
 * objects into readable strings for dump. Every method writes under the one shared tag, so
 * changing tag changes the tag of all later output from every caller. classNameFor supplies the
 * prefix: a Class argument names that class itself, null gives "null", and an empty simple name
 * falls back to the full name.
 */
package jp.co.valvilio.appmarket.common.android;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public class LogUtil {

	/**
	 * Public and static, so any caller can reassign it, and the change applies to every later log
	 * call in the process.
	 */
	public static String tag = "App";
	
	public static void d(Object obj, String message){
		// The message is passed as a format argument rather than as the pattern, so a '%' inside
		// it is printed as is.
		Log.d(tag, String.format("%s %s", classNameFor(obj), message));
	}
	
	public static void i(Object obj, String message){
		Log.i(tag, String.format("%s %s", classNameFor(obj), message));
	}

	public static void i(Class<?> cls, String message){
		Log.i(tag, String.format("%s %s", cls.getSimpleName(), message));
	}
	
	public static void i(String message){
		Log.i(tag, String.format("%s", message));
	}		
	
	public static void w(Object obj, String message){
		Log.w(tag, String.format("%s %s", classNameFor(obj), message));
	}
	
	public static void w(Object obj, Exception e){
		// Logs the fixed word "catch" after the class name; Log.w appends the exception's stack
		// trace.
		Log.w(tag, String.format("%s %s", classNameFor(obj), "catch"), e);
	}
	
	public static void e(Object obj, String message, Exception e){
		Log.e(tag, String.format("%s %s", classNameFor(obj), message), e);
	}	
	
	public static void e(Object obj, Exception e){
		Log.e(tag, String.format("%s catch", classNameFor(obj)), e);
	}
	
	public static void e(Exception e){
		Log.e(tag, "error", e);
	}
	
	public static void dump(Object o){
		Log.i(tag, "dump " + extract(o));
	}
	
	/**
	 * Renders maps as {key:value, ...} and iterables as [a, b, ...], recursing into keys, values
	 * and elements; anything else, arrays included, goes through String.valueOf. For example, a
	 * map from "a" to a list of 1 and 2 gives {a:[1, 2]}, with entries in the order the map's key
	 * set yields them.
	 */
	public static String extract(Object o){
		
		// Null input, and null keys, values or elements met while recursing, all print as the word
		// null.
		if(o == null) return "null"; 
		
		// Map	
		if(o instanceof Map<?,?>){
			final Map<?,?> map = (Map<?,?>)o;
			final Set<?> keys = map.keySet();				
			StringBuilder ret = new StringBuilder("{");
			boolean isFirst = true;
			for(final Object key: keys){
				// The flag puts ", " before every entry except the first; an empty map yields {}
				// and an empty iterable yields [].
				if(isFirst){
					isFirst = false;
				}else{
					ret.append(", ");
				}
				ret.append(extract(key));
				ret.append(":");
				ret.append(extract(map.get(key)));
			}
			ret.append("}");
			return ret.toString();
		}		
		// Iterable
		else if(o instanceof Iterable<?>){
			final Iterable<?> it = (Iterable<?>)o;
			StringBuilder ret = new StringBuilder("[");
			boolean isFirst = true;
			for(final Object child: it){
				if(isFirst){
					isFirst = false;
				}else{
					ret.append(", ");
				}
				ret.append(extract(child));
			}
			ret.append("]");
			return ret.toString();
		}
		else{
			return String.valueOf(o);
		}
	}
	
	/**
	 * Like extract, but also lists String[] and int[] elements, and prints any other type as
	 * SimpleName(field:value, ...) from the fields declared on the runtime class only, not
	 * inherited ones. Nested values go through extract rather than this method, so the field walk
	 * is only one level deep.
	 */
	@Deprecated
	public static String extractVerySlowly(Object o){
		
		if(o == null) return "null"; 
		
		Class<?> cls = o.getClass();

		// Map	
		if(o instanceof Map<?,?>){
			final Map<?,?> map = (Map<?,?>)o;
			final Set<?> keys = map.keySet();				
			StringBuilder ret = new StringBuilder("{");
			boolean isFirst = true;
			for(final Object key: keys){
				if(isFirst){
					isFirst = false;
				}else{
					ret.append(", ");
				}
				ret.append(extract(key));
				ret.append(":");
				ret.append(extract(map.get(key)));
			}
			ret.append("}");
			return ret.toString();
		}		
		// Iterable
		else if(o instanceof Iterable<?>){
			final Iterable<?> it = (Iterable<?>)o;
			StringBuilder ret = new StringBuilder("[");
			boolean isFirst = true;
			for(final Object child: it){
				if(isFirst){
					isFirst = false;
				}else{
					ret.append(", ");
				}
				ret.append(extract(child));
			}
			ret.append("]");
			return ret.toString();
		}
		// String[]
		else if(String[].class.equals(cls)){
			final String[] arr = (String[])o;
			StringBuilder ret = new StringBuilder("[");
			boolean isFirst = true;
			for(final String child: arr){
				if(isFirst){
					isFirst = false;
				}else{
					ret.append(", ");
				}
				ret.append(extract(child));
			}
			ret.append("]");
			return ret.toString();
		}
		// int[]
		else if(int[].class.equals(cls)){
			final int[] arr = (int[])o;
			StringBuilder ret = new StringBuilder("[");
			boolean isFirst = true;
			// Each int is boxed to Integer here so it can be passed to extract.
			for(final Integer child: arr){
				if(isFirst){
					isFirst = false;
				}else{
					ret.append(", ");
				}
				ret.append(extract(child));
			}
			ret.append("]");
			return ret.toString();
		}
		
		// ClassName(field:value, ...)
		String className = cls.getSimpleName();
		StringBuilder ret = new StringBuilder(className).append("(");
		// getDeclaredFields includes private fields; reading one without access raises
		// IllegalAccessException, which is caught below and shown as ?.
		Field[] fields = cls.getDeclaredFields();
		boolean isFirst = true;
		for(final Field f: fields){
			if(isFirst){
				isFirst = false;
			}else{
				ret.append(", ");
			}
			
			ret.append(f.getName());
			ret.append(":");
			
			final Class<?> fCls = f.getClass();
			try {
				if(int.class.equals(fCls)){
					ret.append(f.getInt(o));
				}else if(long.class.equals(fCls)){
					ret.append(f.getLong(o));
				}else if(float.class.equals(fCls)){
					ret.append(f.getFloat(o));
				}else if(double.class.equals(fCls)){
					ret.append(f.getDouble(o));
				}else if(boolean.class.equals(fCls)){
					ret.append(f.getBoolean(o));
				}else{
					// Field.get boxes primitive values, so this branch also prints them through
					// String.valueOf.
					ret.append(extract(f.get(o)));
				}
			} catch (IllegalAccessException e) {
				ret.append(extract("?"));
			}
		}
		ret.append(")");
		return ret.toString();
	}	
	
	private static String classNameFor(Object obj){
		if(obj == null){
			return "null";
		}else{
			String name;
			Class<?> cls = obj.getClass();
			// A Class passed as obj is named by its own simple name, so callers can pass either an
			// instance or SomeType.class.
			if(Class.class.equals(cls)){
				name = ((Class<?>)obj).getSimpleName();
			}else{
				name = cls.getSimpleName();
				// Anonymous classes have an empty simple name, so the binary name, such as
				// Outer$1, is used instead.
				if(name == null || name.length() <= 0){
					name = obj.getClass().getName();
				}
			}
			return name;
		}
	}
}
