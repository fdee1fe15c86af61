package quararix;

public class GbkJsp {
	// 打开时 ExtensionFilter 缓存在扩展包中找到的资源
	public static boolean doJsmin = true;
}
