/*
 * Loads data by asset path through a short-lived instance whose source field picks either an
 * in-memory library or the asset loader. With the source the constructor sets (3), load delegates
 * to AssetLoader.readBytes and returns null when no candidate asset exists.
 */
package ralrarex.android.data;

import ralrarex.android.io.ObjectList;
import ralrarex.util.ServerUrls;

/**
 * データローダクラス。
 * 
 */
public final class ResourceLoader {

	/** ローダ設定フラグ */
	private static int mode = 0;

	/** 上限値 */
	private static int limit = 0;
	
	/** ベースパス */
	private static String basePath = null;

	/** ライブラリのエントリ名リスト */
	private static ObjectList names = new ObjectList();

	/** ライブラリのエントリ (実データ) */
	private static ObjectList entries = new ObjectList();

	/**
	 * ベースパスを設定します。
	 * 
	 * @param path ベースパス
	 */
	public static void setBasePath(String path) {
		mode = 2;
		limit = 8;
		basePath = path;
		// Guarantees a trailing slash, so "data" becomes "data/".
		if (!path.endsWith("/")) basePath += "/";
		return;
	}

	private String currentPath = null;

    /** ロードしたデータの取得方法 (2 : ライブラリ, 3 : アセット) */
	private int source = 3;

    /** 準備ができているか？ */
	private boolean ready = false;

    private ResourceLoader() {
        currentPath = null;
        source = 3;
        ready = false;
    }

	/**
	 * データを読み取ります。
	 * 
	 * @param path データのパス
	 * @return 読み取ったデータ
	 */
	public static byte[] load(String path) {
		// Paths are turned into asset URLs before any lookup, so library names must be stored in
		// that form.
		path = ServerUrls.toAssetUrl(path);
		ResourceLoader rl = null;
		byte[] data;
		try {
			rl = new ResourceLoader();
            path = ServerUrls.toAssetUrl(path);

            if (rl.source == 2) { // ライブラリ
            	String sfName = ServerUrls.toAssetUrl(path);
            	int index = -1;
            	if (rl.source == 2) {
            		// In library mode, names and entries are parallel lists. The first name equal
            		// to the asset URL selects the entry at the same index, and no match gives
            		// null.
            		for(int i=0;i<names.size();i++) {
            			if (sfName.compareTo((String)names.get(i)) == 0) {
            				index = i;
            				break;
            			}
            		}
            	}
            	if (index != -1) {
            		data = (byte[])entries.get(index);
            	} else {
            		data = null;
            	}
            }
            else if (rl.source == 3) { // assets
            	data = AssetLoader.readBytes(path);
            }
            else {
            	data = null;
            }
		} finally {
			if (rl != null) {
				rl.currentPath = null;
			}
		}
		return data;
	}

}
