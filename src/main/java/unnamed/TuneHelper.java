package unnamed;

/**
 * 连接界面的辅助对象 (代码中仅作字段类型)
 */
public class TuneHelper {
}
