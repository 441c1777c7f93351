/*
 * Finds and reads bundled assets by trying density- and language-specific variants of a path and
 * using the first one that opens. candidatePaths orders the variants, findStream opens the first
 * hit, and readBytes reads it fully. readBytes can also check the asset against CRC-32 pairs from
 * setChecksums and then XOR-decode it. Screen density and locale are read once by initLocale and
 * cached in static fields.
 */
package ralrarex.android.data;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import ralrarex.android.io.ChecksumException;
import ralrarex.android.io.Crc32;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.StringUtils;
import ralrarex.android.io.XorCipher;
import ralrarex.android.ui.IApplication;
import ralrarex.util.ServerUrls;

/**
 * アセット読み取りクラス。
 * 
 */
public final class AssetLoader {

	/** 密度インデックス */
	private static int densityIndex = 0;

	/** 言語コード */
	private static String language = null;

	/** 国コード (未設定なら null) */
	private static String country = null;

	/** ドローアブルフォルダ名 */
	private static String[] densityFolders = new String[] {
			"drawable-ldpi", "drawable-mdpi", "drawable-hdpi", "drawable-xhdpi",
	};

	/**
	 * インスタンスを構築します。
	 */
	private AssetLoader() {
	}

	/**
	 * アセットを開きます。
	 * 
	 * @param assets アセット管理クラス
	 * @param path パス
	 * @return 入力ストリーム
	 */
	private static InputStream openAsset(AssetManager assets, String path) {
		// A missing file or any other open failure yields null, which findStream treats as "try
		// the next candidate".
		InputStream is = null;
		try {
			is = assets.open(ServerUrls.toAssetUrl(path));
		} catch (Exception throwable) {
		}
		return is;
	}

	/**
	 * 指定したアセットをストリームとして開きます。
	 * 
	 * @param path パス
	 * @return 入力ストリーム
	 */
	public static InputStream open(String path) {
		return new ByteArrayInputStream(readBytes(path));
	}

	/**
	 * 密度インデックスとロケールを設定します。
	 */
	private static void initLocale() {
		IApplication mt = IApplication.getInstance();

		// 密度インデックスの取得
        DisplayMetrics dm = new DisplayMetrics();
        Display display = mt.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Rounded dpi: a scale of 1.5 gives 240.5, truncated to 240, which falls in the 180–249
        // band and selects drawable-hdpi.
        int d = (int)((160.0f * dm.density) + 0.5f);

		if ((d >= 0) && (d < 140)) densityIndex = 0;
		else if ((140 <= d) && (d < 180)) densityIndex = 1;
		else if ((180 <= d) && (d < 250)) densityIndex = 2;
		else if (250 <= d) densityIndex = 3;

		// ロケール情報の取得
		Locale lc = Locale.getDefault();
		language = lc.getLanguage().toLowerCase();
		// getCountry returns an empty string, not null, when no country is set, so this call ends
		// the lazy initialisation that the other methods check for.
		country = lc.getCountry().toLowerCase();

	}

    /**
     * Even slots hold the CRC-32 of an asset path and the next slot the CRC-32 of its contents;
     * calling this also turns on XOR decoding in readBytes.
     */
    public static void setChecksums(long[] cs) { checksums = cs; checksumsEnabled = true; }
    private static long[] checksums = null;
    private static boolean checksumsEnabled = false;

	/**
	 * パスから候補パス群を取得します (/assets ルートから)。
	 * 
	 * @param path 対象パス
	 * @return 候補パス群
	 */
	public static String[] candidatePaths(String path) {
		// 準備
		if (country == null) initLocale();

		// パスのヘッダとファイル名を取得する
		path = ServerUrls.toAssetUrl(path);
		String head = "";
		String[] parts = StringUtils.split(path, "/", true);
		String name = parts[parts.length - 1];
		for (int i = 0; i < parts.length - 1; i++) head += parts[i] + "/";
		
		// ファイル候補を作成する
		String[] _dummy = new String[densityFolders.length * 2 + 2];
		int k = 0;
		// The current density and denser folders come first, then lower ones nearest-first, and
		// each folder's localized variant precedes its plain one. With densityIndex 2 the order is
		// hdpi, xhdpi, mdpi, ldpi, then the bare head.
		for (int index = densityIndex; index < densityFolders.length; index++) {
			// ローカライズフォルダ
			_dummy[k++] = head + densityFolders[index] + "/"
					+ Localizer.getLanguageName() + "/" + name;

			// 原文
			_dummy[k++] = head + densityFolders[index] + "/" + name;

		}

		for (int index = densityIndex - 1; index >= 0; index--) {
			// ローカライズフォルダ
			_dummy[k++] = head + densityFolders[index] + "/"
					+ Localizer.getLanguageName() + "/" + name;

			// 原文
			_dummy[k++] = head + densityFolders[index] + "/" + name;
		}

		// ローカライズフォルダ
		_dummy[k++] = head + Localizer.getLanguageName() + "/" + name;

		// 原文
		_dummy[k++] = head + name;

		// 結果
		return _dummy;
	}

	/**
	 * ローカライズされたファイルからバイト列を読み取ります。
	 * 
	 * @param path パス
	 * @return 読み取ったバイト列
	 */
	public static byte[] readBytes(String path) {
		try {
			if (country == null) initLocale();

			InputStream is = null;
			byte[] bs;
			try {
				is = findStream(path);

				if (is == null) {
					bs = null;
				} else {
					bs = DataStreams.readAll(is);
					boolean f = false;

					//CRC計算
					if(checksums != null) {
						// The key is the CRC-32 of the path as passed in. Only the first matching
						// pair is checked, and having no matching pair also fails.
						long c0 = Crc32.checksum(path.getBytes());
						for(int i=0;i<(checksums.length);i=i+2) {
							if(checksums[i+0]==c0) {
								long c1 = Crc32.checksum(bs);
								if(c1==checksums[i+1]) f = true;
								break;
							}
						}
						if(!f) throw new ChecksumException();
					}
					// Decoding follows the CRC check, so the stored content CRCs cover the bytes
					// as they are held in the asset file.
					if(checksumsEnabled) XorCipher.apply(bs);
				}
			} finally {
				if (is != null) try { is.close(); } catch (Exception e) { }
			}
			return bs;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * ファイルが存在するかのチェック
	 * @param path パス
	 * @return ファイルが存在するかどうか
	 */
	public static boolean exists(String path) {
		if (country == null) {
			initLocale();
		}
        InputStream is = null;
        boolean r;
        try {
            is = findStream(path);
            r = (is != null);
        } catch (Exception e) {
            // Any failure counts as absent; the stream is closed at once because only its
            // existence matters.
            r = false;
        } finally {
            if (is != null) try { is.close(); } catch (Exception e) { }
        }
        return r;

	}

	/**
	 * ストリームを検索します。
	 * 
	 * @return 入力ストリーム (ファイルが存在しない場合は null)
	 */
	private static InputStream findStream(String path) {
		// アセットを開く
		AssetManager assets = IApplication.getInstance().getAssets();
		String[] paths = candidatePaths(ServerUrls.toAssetUrl(path));
		InputStream stream = null;
		for (int i = 0; i < paths.length; i++) {
			stream = openAsset(assets, paths[i]);
			if (stream != null) return stream;
		}
		return stream;
	}

	/**
	 * 検査例外を宣言せずにそのまま送出します。
	 * 
	 * @param t 送出する例外
	 * @return 戻りません
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The erased cast lets checked exceptions escape without being declared. Callers write
		// "throw sneakyThrow(e)" only to satisfy the compiler, since this never returns.
		throw (T) t;
	}
}
