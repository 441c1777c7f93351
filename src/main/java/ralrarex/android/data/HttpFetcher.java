/*
 * Performs one HTTP GET or POST and returns the response body. Failures are reported through the
 * static errorCode, errorMessage and errorUrl fields, which callers read after an IOException.
 * fetchParts resets those fields, answers two URLs locally, rewrites a placeholder token, then
 * sends the request and reads exactly Content-Length bytes. When tenflag is set, a leading header
 * is consumed, and an "NG" header turns the rest into an error code and message. One static
 * connection field is shared, so calls must not overlap.
 */
package ralrarex.android.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.io.DataStreams;
import ralrarex.android.io.ObjectList;
import ralrarex.android.io.StringUtils;
import ralrarex.android.license.LicenseGate;
import ralrarex.android.ui.IApplication;

public final class HttpFetcher {
	public static int errorCode = 0;
	public static String errorMessage = null;
	public static String errorUrl = null;
	
    private static HttpURLConnection connection=null;

    protected HttpFetcher() {}
    
    public static byte[] fetch(String targetUrl, byte[] bytes, boolean tenflag) throws IOException {
        byte[][] tbs = fetchParts(targetUrl,bytes,tenflag);
        // Only the first received block is returned; an empty body gives an empty array, not null.
        return tbs[0];
    }
    
    /**
     * tenflag : 先頭にエラー判定用のヘッダがあるかないか
     * @param targetUrl URL
     * @param bytes post
     * @param tenflag 先頭ヘッダを確認するか
     * @return body
     */
    private static byte[][] fetchParts(String targetUrl, byte[] bytes, boolean tenflag) throws IOException {
    	byte[][] tbs;
    	DataInputStream dis = null;
        DataOutputStream dos = null;
        
        // Answered without network access and without resetting the error fields.
        if (targetUrl.indexOf("get_score.php") != -1) {
            return new byte[][] {"OK\n0,0".getBytes()};
        }

        // エラー情報の初期化
        errorCode = 0;
        errorMessage = null;
        errorUrl = null;
        if (targetUrl.indexOf("regist.php") != -1) {
        	LicenseGate lc = new LicenseGate(IApplication.getInstance());
        	lc.startCheck();
        	// Blocks the calling thread, polling every 50 ms until the check reports completion.
        	while (lc.getCheckDone() != 1) {
        		try { Thread.sleep(50); }
        		catch (Exception ex) { }
        	}
        	int clv = lc.getValidity();
            if (lc.getLicenseResult() == 1) {
                return new byte[][] {"1".getBytes()};
            } else {
            	// ライセンス確認に失敗した理由を分けて格納
            	switch (clv) {
            		case 0x04:
            			errorCode = -98; errorMessage = "服务器错误。"; 
            			break;
            		
            		case 0x05:
            		case 0x101:
            			errorCode = -99;
            			errorMessage = "请确认通信信号状态。";
            			break;
            		
            		default:
            			errorCode = -1;
            			errorMessage = lc.getErrorMessage();
            			if (errorMessage == null) { errorMessage = "认证失败。"; }
            	}
            	// Thrown outside the try below, so errorUrl stays null and errorCode is not
            	// overwritten.
            	throw new IOException();
            }
        }

        // "NULLGWDOCOMO" を "android_id" という文字列で置き換える
        final String key = "NULLGWDOCOMO";
        int p = -1;
        // Every occurrence is replaced with the literal text android_id, not a device identifier
        // value.
        while ((p = targetUrl.indexOf(key)) != -1) {
            targetUrl = targetUrl.substring(0, p) + "android_id" + targetUrl.substring(p + key.length());
        }

        try {
            URL url = new URL(targetUrl);

            // 接続
            if (bytes == null) {
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
            } else {
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                dos = new DataOutputStream(connection.getOutputStream());
                DataStreams.writeRaw(dos, bytes);
                // A fixed int follows the body in every POST.
                DataStreams.writeInt(dos, (int)1234567890L);
                
                dos.flush();
                dos.close();
                dos=null;
            }
            
            // 接続待機
            if (connection == null) throw new IOException();

            connection.connect();

            // ヘッダの確認
            int length = connection.getContentLength();
            // A missing Content-Length (-1) is rejected because the body loop reads exactly that
            // many bytes.
            if (length < 0) throw new IOException(); // 長さが不明な場合は受け付けない
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(); // サーバからエラーが返っている

            // 入力ストリームの開始
            dis = new DataInputStream(connection.getInputStream());
            int index = 0;
            if (tenflag && 2 <= length) {
            	// 先頭 2～3 バイトのヘッダを読み、"NG" ならサーバ側のエラーとして扱う
				byte b0 = (byte)DataStreams.readByte(dis);
				byte b1 = (byte)DataStreams.readByte(dis);
				index += 2;
				// The third byte is skipped whenever the body is long enough, and these header
				// bytes are never part of the returned body.
				if (3 <= length) { DataStreams.readByte(dis); ++index; }
				if ((b0 == 'N') && (b1 == 'G')) {
					byte[] bs = DataStreams.readFully(dis, length - index);
					String line = new String(bs, "Shift_JIS");
					String[] sp = StringUtils.splitTrimmed(line, "\n");
					if (0 < sp.length) { // エラーコード取得
						// For example, a remainder of "-5\nbad|input" gives errorCode -5 and
						// errorMessage with "bad" and "input" on two lines.
						errorCode = Integer.parseInt(sp[0]);
					}
					if (1 < sp.length) { // エラーメッセージ取得
						errorMessage = sp[1].replace('|', '\n');
					}
					throw new IOException();
				}
            }

            // 本体を読み取る
            ObjectList list = new ObjectList();
            while (index < length) {
                byte[] bs = DataStreams.readFully(dis, length - index);
                list.add(bs);
                index += bs.length;
            }

            // 受信したブロックを配列にまとめる
            tbs = (list.size() == 0) ? new byte[1][0] : new byte[list.size()][];
            for (int i = 0; i < list.size(); i++) tbs[i] = (byte[])list.get(i);
        } catch (IOException ex) {
            errorUrl = targetUrl;
            // Keeps a code already set by an NG reply; other I/O failures become -98, and non-I/O
            // exceptions become -99.
            if (errorCode == 0) { errorCode = -98; }
            throw ex;
        } catch (Exception ex) {
            errorUrl = targetUrl;
            errorCode = -99;
            throw ex;
        } finally {
            if (dis != null) try { dis.close(); } catch (Exception ex) { }
            if (dos != null) try { dos.close(); } catch (Exception ex) { }
            if (connection != null) try { connection.disconnect(); } catch (Exception ex) { }
            // Cleared so the shared field never holds a closed connection between calls.
            connection = null;
        }

        return tbs;
    }
   
 
}
