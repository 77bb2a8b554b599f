/*
 * Launches other apps from the foreground activity that AppManager reports, with one method per
 * target app. Each method checks through AppUtil that the target package is installed, and shows a
 * toast instead of launching when it is not. jumpYZY also requires a minimum version. Most targets
 * are reached through a custom-scheme ACTION_VIEW URI, but jumpXiaozhi names an explicit
 * component. Parameters travel either in the URI query or as intent extras.
 */
package com.xh.lkrdstu.ui.jingzhun.utils

import android.content.ComponentName
import android.content.Intent
import android.net.Uri

import com.xh.common.base.AppManager
import com.xh.common.util.ToastUtils
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.utils.AppUtil

object JumpExternalActivityHelper {

    fun jumpYZY(workId: String?) {
        // A null or empty id stops here, before the install and version checks run.
        if (workId.isNullOrEmpty()) {
            ToastUtils.showLongSafe("作业id为空，无法跳转云作业")
            return
        }
        // mUserId is read from UserInfoBean at call time, so the link carries whichever user is
        // currently set.
        val param = "workMode=1&userId=${UserInfoBean.mUserId}&workId=$workId"
        // 云作业跳转（需已安装且版本不低于 942）
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("xhyunzuoye://com.xh.acldstu/acldstu?$param"))
        val currentActivity = AppManager.getAppManager().currentActivity()
        if (!AppUtil.isAppInstalled(currentActivity, "com.xh.acldstu")) {
            ToastUtils.showLongSafe("请先安装云作业")
            return
        }
        if (!AppUtil.checkAppWithVersion(currentActivity, "com.xh.acldstu", 942)) {
            ToastUtils.showLongSafe("请先升级云作业")
            return
        }
        // No try block surrounds this launch, so an exception from startActivity reaches the
        // caller.
        AppManager.getAppManager().currentActivity().startActivity(intent)
    }

    fun jumpXiaozhi(){
        try {
            // An explicit component launches that exact class, so the installed app must contain
            // it and allow other apps to start it.
            val componentName = ComponentName(
                "com.xuehai.xiaozhi",           // 包名
                "com.xuehai.xiaozhi.start.ui.impl.StartActivity"  // 完整Activity类名
            )

            val intent = Intent().apply {
                // 设置组件名
                component = componentName
            }
            if (AppUtil.isAppInstalled(AppManager.getAppManager().currentActivity(),"com.xuehai.xiaozhi")){
                AppManager.getAppManager().currentActivity().startActivity(intent)
            }else{
                ToastUtils.showShort("未安装目标应用")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showShort("跳转失败")
        }
    }

     fun jumpXueyouquan() {
        try {
            val targetPkg = "com.xh.fellowstu"
            val currentActivity = AppManager.getAppManager().currentActivity()
            val isInstalled = AppUtil.isAppInstalled(currentActivity, targetPkg)
            if (!isInstalled) {
                ToastUtils.showLongSafe("请先安装学友圈")
                return
            }
            val intent = Intent(Intent.ACTION_VIEW)
            // CLEAR_TASK, which only takes effect together with NEW_TASK, clears the target's
            // existing task first, so the app opens fresh instead of resuming its last screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.data = Uri.parse("app://com.xh.fellowstu?typeFrom=xueZhiLu")
            currentActivity.startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.showLongSafe("跳转学友圈失败")
            e.printStackTrace()
        }
    }

    fun jumpWrongApp(
        subjectId: Int? = null,
        tagsName: String? = null,
        tagsId: String? = null,
        homeworksId: String? = null,
        homeworksName: String? = null,
        targetPage: String = "STUDY_ROAD_TO_WRONG_MAIN"
    ) {
        val targetPkg = "com.xh.mistakenotebook"
        val currentActivity = AppManager.getAppManager().currentActivity()

        // The install check runs outside the try block, so the failure toast covers only building
        // and starting the intent.
        if (!AppUtil.isAppInstalled(currentActivity, targetPkg)) {
            ToastUtils.showLongSafe("请先安装错题本")
            return
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.data = Uri.parse("app://com.xh.mistakenotebook.wronglist")

            // 将参数放入 Extras
            intent.putExtra("targetPage", targetPage)
            intent.putExtra("ALLOW_SWITCH_TAB", true)

            // subjectId is sent as an Int extra and the others as String extras. A null argument
            // is left out entirely, while targetPage and ALLOW_SWITCH_TAB are always sent.
            subjectId?.let { intent.putExtra("subjectId", it) }
            tagsName?.let { intent.putExtra("TAGS_NAME", it) }
            tagsId?.let { intent.putExtra("TAGS_ID", it) }

            homeworksId?.let { intent.putExtra("HOMEWORKS_ID", it) }
            homeworksName?.let { intent.putExtra("HOMEWORKS_NAME", it) }

            currentActivity.startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.showLongSafe("跳转错题本失败")
            e.printStackTrace()
        }
    }
}
