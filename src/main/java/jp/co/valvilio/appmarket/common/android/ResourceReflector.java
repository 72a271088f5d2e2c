/*
 * Builds a reverse map from integer ids to field names by reading a class's public static int
 * fields, then looks names up by id.
 */
package jp.co.valvilio.appmarket.common.android;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ResourceReflector {
	
	private static Map<Integer, String> idReverseMap = new HashMap<Integer, String>();
	
	public static void initOnce(Class<?> rIdClass) throws Exception {
		// Only the first call that adds entries fills the map; later calls with any class change
		// nothing. A repeated value keeps the last field's name, and unknown ids return null.
		if(idReverseMap.isEmpty()){
			Field[] idFields = rIdClass.getFields();
			for(Field idField: idFields){
				String name = idField.getName();
				int value = idField.getInt(null);
				idReverseMap.put(value, name);
			}			
		}
	}
	
	public static String getNameForId(int idValue){
		return idReverseMap.get(idValue);
	}
	
}
