/*
 * Stores numbered binary entries in app-private files named by a slot digit and a three-digit
 * index. Each file is an 8-byte CRC-32 followed by the payload, and the whole buffer is
 * XOR-encrypted. writeEntry and readEntry produce and check that layout, nextIndex and allocate
 * pick and create new indexes, and sizeOf reports the raw file size. Once setFileNames is called,
 * slot 1 instead maps each index to a named data file read through ResourceLoader, and its write,
 * allocate and size calls return early with nothing, -1 or 0.
 */
package ralrarex.android.data;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import ralrarex.android.io.ChecksumException;
import ralrarex.android.io.Crc32;
import ralrarex.android.io.ErrorFormatter;
import ralrarex.android.io.LongBytes;
import ralrarex.android.io.StringUtils;
import ralrarex.android.io.XorCipher;
import ralrarex.android.ui.IApplication;

/**
 * ファイルの読み書きを行うクラス。
 * 
 */
public final class FileCache {
	private static String[] fileNames;
	public static void write(byte[] data) {
		FileCache fc = forSlot(0);
		// Always entry 1 of slot 0, that is file "0001".
		fc.writeEntry(1, data);
	}
	
	public static void setFileNames(String[] fileNames) {
		FileCache.fileNames = fileNames;
	}
	
	public static byte[] read(int index,int unit) {
		FileCache fc = forSlot(index);
		return fc.readEntry(unit);
	}

	/**
	 * 拡張ファイル名を生成する (3 桁固定)。
	 * 
	 * @param slot スロット
	 * @param index インデックス
	 * @return 生成したファイル名
	 */
	private static String fileName(int slot, int index) {
		// Slot 2 and index 7 give "2007".
		return slot + StringUtils.padLeft(String.valueOf(index), 3, '0');
	}
	
	public static FileCache forSlot(int s) {
		return new FileCache(s);
	}

	/**
	 * ファイルキャッシュのインスタンスを生成します。
	 * 
	 * @param slot スロット
	 */
	private FileCache(int slot) {
		this.slot = slot;
	}

	/**
	 * 次に使用するインデックス値を取得します。
	 * 
	 * @return インデックス値 (連番)
	 */
	public final int nextIndex() {
		if ((slot == 1) && (FileCache.fileNames != null)) return 0;
		IApplication app = IApplication.getInstance();

		int index = 0;
		for (String i : app.fileList()) {
			// 該当するスロットか？
			if (i.charAt(0) != slot + '0') continue;

			// The last three digits are the index, and the result is one past the highest found.
			// For example, 2000 and 2003 give 4, and no files give 0.
			int v = Integer.parseInt(i) % 1000;
			if (index <= v) index = v + 1;
		}
		return index;
	}

	/**
	 * ファイルを新規割り当てします。
	 * 
	 * @param size サイズ
	 * @return 割り当てたファイルのインデックス
	 */
	public final int allocate(int size) {
		try {
			if ((this.slot == 1) && (FileCache.fileNames != null)) return -1;
			IApplication app = IApplication.getInstance();
			int index = nextIndex();

			// ファイルを作成してゼロを書き込み
			FileOutputStream fos = null;
			try {
				fos = app.openFileOutput(fileName(slot, index), Context.MODE_PRIVATE);
				fos.write(new byte[size]);
				// writeEntry reopens the same file in MODE_PRIVATE, replacing the zeros with an
				// encrypted header for an empty payload.
				writeEntry(index, new byte[0]);
			} finally {
				if (fos != null) fos.close();
			}

			return index;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * ファイルにデータを書き込みます。
	 * 
	 * @param index インデックス
	 * @param data データ
	 */
	public final void writeEntry(int index, byte[] data) {
		try {
			if ((this.slot == 1) && (FileCache.fileNames != null)) return;
			IApplication app = IApplication.getInstance();

			// データブロックを作成する (CRC32 + 実データ)
			byte[][] db = new byte[][] { data };
			String path = fileName(slot, index);
			byte[] dataBlock = db[0];
			db[0] = null;

			// ファイルへの書き込み
			FileOutputStream fos = null;
			try {
				// The CRC covers only the payload, not the 8 header bytes.
				long crc = Crc32.checksum(dataBlock);
				byte[] bs = new byte[dataBlock.length + 8];
				System.arraycopy(LongBytes.toBytes(crc, new byte[8]), 0, bs, 0, 8);
				System.arraycopy(dataBlock, 0, bs, 8, dataBlock.length);
				XorCipher.xorWithKey(bs); // 暗号化

				fos = app.openFileOutput(path, Context.MODE_PRIVATE);
				fos.write(bs);
			} finally {
				if (fos != null) fos.close();
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * ファイルのデータを読み取ります。
	 * 
	 * @param index インデックス
	 * @return ファイルの実データ
	 */
	public final byte[] readEntry(int index) {
		try {
			if ((this.slot == 1) && (FileCache.fileNames != null)) {
				// The index selects a name, and ".dat" is appended unless already present, so
				// "map1" reads "map1.dat".
				return ResourceLoader.load(FileCache.fileNames[index] + (FileCache.fileNames[index].endsWith(".dat") ? "" : ".dat"));
			}
			IApplication app = IApplication.getInstance();
			
			// ファイルから読み取り
			FileInputStream fis = null;
			byte[] dataBlock;
			try {
				fis = app.openFileInput(fileName(slot, index));

				// 読み取り
				byte[] bs = new byte[fis.available()];
				fis.read(bs);
				XorCipher.apply(bs); // 復号

				// データブロックを分離する
				long remote = LongBytes.fromBytes(bs);
				// A file shorter than 8 bytes makes this length negative, so creating the array
				// throws.
				dataBlock = new byte[bs.length - 8];
				System.arraycopy(bs, 8, dataBlock, 0, dataBlock.length);

				// CRC-32
				long local = Crc32.checksum(dataBlock);
				// A mismatch is logged with the payload length and stored CRC before
				// ChecksumException is rethrown unchecked.
				if (local != remote) {
					ErrorFormatter.describe("data=" + dataBlock.length + ",crc=" + remote);
					throw new ChecksumException();
				}
			} finally {
				if (fis != null) fis.close();
			}

			return dataBlock;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * ファイルサイズを取得します。
	 * 
	 * @param index インデックス
	 * @return サイズ
	 */
	public final int sizeOf(int index) {
		try {
			if ((this.slot == 1) && (FileCache.fileNames != null)) return 0;
			IApplication app = IApplication.getInstance();
			// ファイルを開く
			FileInputStream fis = null;
			try {
				fis = app.openFileInput(fileName(slot, index));
				// Raw file length, including the 8-byte CRC header.
				return fis.available();
			} finally {
				if (fis != null) fis.close();
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 検査例外を宣言せずにそのまま送出します。
	 * 
	 * @param t 送出する例外
	 * @return 戻りません
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// Same erased-cast rethrow as in AssetLoader.
		throw (T) t;
	}

	/** スロット */
	private int slot;
}
