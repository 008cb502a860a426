// Stand-in for the Umeng update SDK: the update-dialog button callback; the stand-in shows no dialog, so never calls it.
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
