/*
 * Field annotation read at runtime by ViewBinder. STRING, the only resource type, makes ViewBinder
 * assign getString(id) to the field.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注资源字段，由 ViewBinder 按 id 和类型读取资源并赋值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ResourceBinding {
	int id();

	ResourceType type();

	public enum ResourceType {
		STRING
	}
}
