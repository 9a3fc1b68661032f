/*
 * Declares a field-only annotation kept at runtime, so reflection can read its id.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注控件字段，由 ViewBinder 按 id 查找并赋值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewId {
	/**
	 * Has no default, so every use must supply an id.
	 */
	int id();
}
