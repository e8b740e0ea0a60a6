package jp.syreren.ssc.pashan.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Static factories for alert dialogs. They are created but not shown, so callers call show().
 */
public final class DialogBuilder {

	/**
	 * メッセージ表示用のアラートダイアログを生成する
	 *
	 * @param context 生成元のアクティビティコンテキスト
	 * @param title アラートダイアログのタイトル
	 * @param message アラートダイアログに表示するメッセージ
	 * @return 生成したアラートダイアログ
	 */
	public static AlertDialog createDialog(final Context context,
			final String title, final String message) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// Resource id 0 leaves the dialog without an icon.
		alertDialogBuilder.setIcon(0);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		// A null listener still lets OK dismiss the dialog.
		alertDialogBuilder.setPositiveButton("OK", null);
		// Not cancelable, so Back does not close it and OK is the only way out.
		alertDialogBuilder.setCancelable(false);
		return alertDialogBuilder.create();
	}

	/**
	 * エラーメッセージ表示用のアラートダイアログを生成する
	 *
	 * @param context 生成元のアクティビティコンテキスト
	 * @param message アラートダイアログに表示するメッセージ
	 * @return 生成したアラートダイアログ
	 */
	public static AlertDialog createErrorDialog(final Context context,
			final String message) {

		return createErrorDialog(context, message, null);
	}

	/**
	 * エラーメッセージ表示用のアラートダイアログを生成する
	 *
	 * @param context 生成元のアクティビティコンテキスト
	 * @param message アラートダイアログに表示するメッセージ
	 * @param listener OKボタンクリック時のイベントリスナー
	 * @return 生成したアラートダイアログ
	 */
	public static AlertDialog createErrorDialog(final Context context,
			final String message,
			final DialogInterface.OnClickListener listener) {

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setIcon(0);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", listener);
		alertDialogBuilder.setCancelable(false);
		return alertDialogBuilder.create();
	}

	/**
	 * Yes/Noで確認するアラートダイアログを生成する（リスナー指定なし）
	 *
	 * @param context 生成元のアクティビティコンテキスト
	 * @param message アラートダイアログに表示するメッセージ
	 * @return 生成したアラートダイアログ
	 */
	public static AlertDialog createConfirmationDialog(final Context context,
			final String message) {

		// With all listeners null, both Yes and No just dismiss the dialog.
		return createConfirmationDialog(context, message, null, null, null);
	}

	/**
	 * Yes/Noで確認するアラートダイアログを生成する
	 *
	 * @param context 生成元のアクティビティコンテキスト
	 * @param message アラートダイアログに表示するメッセージ
	 * @param positiveButtonClickListener Yesボタンクリック時のイベントリスナー
	 * @param negativeButtonClickListener Noボタンクリック時のイベントリスナー
	 * @return 生成したアラートダイアログ
	 */
	public static AlertDialog createConfirmationDialog(final Context context,
			final String message,
			final DialogInterface.OnClickListener positiveButtonClickListener,
			final DialogInterface.OnClickListener negativeButtonClickListener) {

		return createConfirmationDialog(context, message, positiveButtonClickListener,
				negativeButtonClickListener, null);
	}

	/**
	 * Yes/Noで確認するアラートダイアログを生成する
	 *
	 * @param context 生成元のアクティビティコンテキスト
	 * @param message アラートダイアログに表示するメッセージ
	 * @param positiveButtonClickListener Yesボタンクリック時のイベントリスナー
	 * @param negativeButtonClickListener Noボタンクリック時のイベントリスナー
	 * @param onCancelListener ダイアログのキャンセル時（Backキー押下時）のイベントリスナー
	 * @return 生成したアラートダイアログ
	 */
	public static AlertDialog createConfirmationDialog(final Context context,
			final String message,
			final DialogInterface.OnClickListener positiveButtonClickListener,
			final DialogInterface.OnClickListener negativeButtonClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setIcon(0);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Yes", positiveButtonClickListener);
		alertDialogBuilder.setNegativeButton("No", negativeButtonClickListener);
		// This dialog stays cancelable. Back closes it and calls onCancelListener, if one is
		// given, instead of the No listener.
		alertDialogBuilder.setOnCancelListener(onCancelListener);
		return alertDialogBuilder.create();
	}

}
