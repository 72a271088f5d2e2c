/*
 * Searches an annotation array, such as one returned by reflection, for an annotation whose type
 * exactly equals a given class.
 */
package jp.co.valvilio.appmarket.common.java;

import java.lang.annotation.Annotation;

/**
 * アノテーション配列が特定クラスを含んでいるか
 */
public final class AnnotationUtil {

	private AnnotationUtil(){}
	
	/** アノテーション配列が特定クラスを含んでいるか */
	public static boolean containsInstanceOf(Annotation[] annotations, Class<? extends Annotation> clazz){
		boolean ret = false;
		for(Annotation annotation: annotations){
			// Matching uses annotationType with equals, so only the exact annotation type counts;
			// a null array throws NullPointerException when the loop starts.
			if(annotation.annotationType().equals(clazz)){
				ret = true;
				break;
			}
		}	
		return ret;
	}

	/** アノテーション配列から、特定クラスのアノテーションを探す */
	public static <T extends Annotation> Object findByClass(Annotation[] annotations, Class<T> clazz){
		// Returns the first match typed as Object, so callers must cast it; null means no
		// annotation of that type is present.
		for(Annotation annotation: annotations){
			if(annotation.annotationType().equals(clazz)){
				return annotation;
			}
		}	
		return null;
	}
}
