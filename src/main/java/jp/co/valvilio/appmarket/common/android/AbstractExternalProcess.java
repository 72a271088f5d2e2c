/*
 * Runs an external command built by a subclass and reports whether it exited with status 0. exec
 * asks makeCommandList for the arguments, starts the process, and drains standard output and
 * standard error on two threads so that neither pipe can fill and stall the child. Standard output
 * goes to the reader supplied at construction, which by default logs each line, and standard error
 * always goes to a logging reader. toString rebuilds the argument list with a second
 * makeCommandList call for its log text.
 */
package jp.co.valvilio.appmarket.common.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 外部プロセス実行クラス
 */
public abstract class AbstractExternalProcess {

	
	/**
	 * プロセス実行し結果を返す
	 * @return 成否（true:成功 false:失敗）
	 * 
	 * @throws Exception 一般例外
	 */
	public final boolean exec() throws Exception {
		List<String> commands = new ArrayList<String>();
		makeCommandList(commands);
		LogUtil.i(this, "exec " + commands);
		
		OutputLoggingReader stdErrorReader = new OutputLoggingReader();
		
		ProcessBuilder builder = new ProcessBuilder(commands);
		Process p = builder.start();
		// The streams must be set before the reader threads start, because run reads inputStream
		// as it is at that moment.
		mStdOutReader.setInputStream(p.getInputStream());
		stdErrorReader.setInputStream(p.getErrorStream());
		
		Thread th = new Thread(mStdOutReader);
		th.start();
		Thread errTh = new Thread(stdErrorReader);
		errTh.start();
		
		// Returns once the process exits and both readers have read to the end, so the output is
		// complete when exec returns.
		int ret = p.waitFor();
		th.join();
		errTh.join();
		
		// A non-zero exit is logged with the full command line and returned as false, while
		// failures to start or wait propagate as exceptions instead.
		if (ret != 0) {
			LogUtil.w(this, toString() + " result " + ret);
		}

		return (ret == 0);
	}
	
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder("Process");
		List<String> commands = new ArrayList<String>();
		makeCommandList(commands);
		for (String command: commands) {
			buff.append(" ").append(command);
		}
		return buff.toString();
	}

	/**
	 * 実行コマンド作成
	 * @param cmdList 実行パラメータリスト
	 */
	protected abstract void makeCommandList(List<String> cmdList);
	
	
	/**
	 * Receives the child's standard output, and a subclass can pass its own OutputReader to
	 * collect it instead of only logging it.
	 */
	protected final OutputReader mStdOutReader;
	
	protected AbstractExternalProcess() {
		mStdOutReader = new OutputLoggingReader();
	}
	
	protected AbstractExternalProcess(OutputReader reader) {
		mStdOutReader = reader;
	}
	
	
	
	/**
	 * プロセス結果のリードを行うクラス
	 */
	protected static abstract class OutputReader implements Runnable {
		
		// プロセス結果Stream
		protected InputStream inputStream;

		// コンストラクタ
		protected OutputReader() {
			inputStream = null;
		}

		/**
		 * 入力ストリームセット
		 * @param aIs プロセス結果Stream
		 */
		public void setInputStream(InputStream aIs) {
			inputStream = aIs;
		}
	}
	
	/**
	 * Logcatにプロセスの結果を表示するクラス
	 */
	private static class OutputLoggingReader extends OutputReader {

		private final StringBuilder mBuff;
		
		/**
		 * コンストラクタ
		 */
		public OutputLoggingReader() {
			super();
			mBuff = new StringBuilder();
		}
		
		public String getResult() {
			return mBuff.toString();
		}

		@Override
		public void run() {
			BufferedReader br = null;
			
			try {
				// Uses the platform default charset. Each line is logged and appended with a
				// newline, and on a read error its message is appended in place of the remaining
				// output.
				br = new BufferedReader(new InputStreamReader(inputStream));
				String readLine = "";
				while ((readLine = br.readLine()) != null) {
					LogUtil.i(this, readLine);
					mBuff.append(readLine + "\n");
				}
			} catch (IOException e) {
				mBuff.append(e.getMessage());
			} finally {
				if (br != null) {
					try {
						br.close();
					}catch (IOException e) {
						mBuff.append(e.getMessage());
					}
				}
			}
		}
	}
}
