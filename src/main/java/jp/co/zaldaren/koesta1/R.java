package jp.co.zaldaren.koesta1;

/** リソースID定義クラス */
public final class R {
	/** 文字列リソースクラス */
	public static final class string {
		/** アプリ名 */
		public static final int app_name = 0x7f030000;
	}

	/** ドローアブルリソースクラス */
	public static final class drawable {
		/** アプリバナー */
		public static final int app_banner = 0x7f020000;
		
		/** アプリアイコン */
		public static final int app_icon = 0x7f020001;
	}

	/** 属性リソースクラス */
	public static final class attr {
	}
}
