/*
 * Holds the app's screen state in one StateFlow of AppUiState, plus a separate nullable toast
 * message, and turns UI intents into AppRepository calls. Most actions launch in viewModelScope
 * and do the repository work on Dispatchers.IO. They then either show the result message as a
 * toast or call refreshAll, which reloads page data and afterwards starts image prefetching. Login
 * and registration share the authInFlight guard, so only one auth request runs at a time.
 * bootstrap is the startup entry point, while logout and resetDemoData replace the whole state
 * with a fresh AppUiState.
 */
package com.prirelia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.remote.AppLog
import com.prirelia.app.data.remote.dto.AppWaterMachineDto
import com.prirelia.app.domain.model.DeepLink
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.domain.model.StarLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.prirelia.app.ui.applyDiscountRecharge as applyDiscountRechargeTask
import com.prirelia.app.ui.applyFreeDeviceRecharge as applyFreeDeviceRechargeTask
import com.prirelia.app.ui.applyWaterCardRecharge as applyWaterCardRechargeTask

/**
 * repo and _state are internal rather than private, so code in the same module outside this class
 * can read the repository and update the state.
 */
class AppViewModel(internal val repo: AppRepository) : ViewModel() {
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /**
     * Because this is a StateFlow, setting the same text twice in a row does not emit again;
     * calling clearToast in between makes a repeated message observable.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /** 防重复点击：登录/注册请求进行中时屏蔽重复提交。 */
    private var authInFlight = false

    fun showToast(msg: String) { _toast.value = msg }
    fun clearToast() { _toast.value = null }

    /**
     * 处理深链；返回解析出的邀请码（无效返回 ""）。
     * 注意：本函数不修改登录态，也不按星级改变任何内容。
     */
    fun handleDeepLink(rawUrl: String): String {
        // An exception from DeepLink.parse, or a null result, returns "" and leaves both state and
        // toast unchanged.
        val link = runCatching { DeepLink.parse(rawUrl) }.getOrNull() ?: return ""
        val code = link.inviteCode
        // 保存邀请码，供注册页自动填充
        _state.update { it.copy(pendingInviteCode = code) }
        // The invite code is stored in both branches; only the toast text depends on whether the
        // user is logged in.
        if (_state.value.loggedIn) {
            // 已登录场景：不改关系，仅提示用户可退出后用新账号注册绑定。
            showToast("收到邀请码 $code。当前已登录，如需绑定请退出登录后用它注册新账号")
        } else {
            showToast("已为你填入邀请码 $code，注册即绑定邀请人")
        }
        return code
    }

    /** 清空待填邀请码。 */
    fun consumePendingInvite() {
        if (_state.value.pendingInviteCode.isNotEmpty()) {
            _state.update { it.copy(pendingInviteCode = "") }
        }
    }

    /** 启动时加载本地会话 + 尝试远端刷新 */
    fun bootstrap() {
        // Without a stored session the state is marked logged out and no network work starts.
        if (!repo.hasSession()) { _state.update { it.copy(loggedIn = false) }; return }
        _state.update { it.copy(loggedIn = true) }
        // The server refresh is awaited on IO before refreshAll, so the reload sees refreshed
        // data; with remote disabled, only a reload happens.
        viewModelScope.launch {
            if (repo.isRemoteEnabled()) {
                withContext(Dispatchers.IO) { repo.refreshFromServer() }
            }
            // 再刷新页面数据
            refreshAll()
        }
    }

    /** 刷新页面数据 */
    fun refreshAll() {
        viewModelScope.launch {
            // loading is raised on the main thread before the IO work, so it is set before any
            // loading happens.
            _state.update { it.copy(loading = true) }
            withContext(Dispatchers.IO) {
                refreshAllLoad()
            }
            // 刷新完成后在后台预取图片
            prefetchImages()
        }
    }

    /** 后台预取图片，并更新应用内容，不阻塞界面。 */
    fun prefetchImages() {
        viewModelScope.launch(Dispatchers.IO) {
            // App content is pushed into state from the callback and once more after prefetching
            // returns; null data keeps the current appContent.
            repo.prefetchImages { repo.appContent().data?.let { content -> _state.update { it.copy(appContent = content) } } }
            repo.appContent().data?.let { content -> _state.update { it.copy(appContent = content) } }
        }
    }

    fun login(phone: String, password: String, agreedToTerms: Boolean, onSuccess: () -> Unit) {
        // The finally block resets the flag whether the request succeeds, fails, throws or is
        // cancelled.
        if (authInFlight) return
        authInFlight = true
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { repo.login(phone, password, agreedToTerms) }
                if (!r.ok) AppLog.e("XQF-VM", "登录失败 code=${r.code} msg=${r.message}")
                // A null user in the result keeps the stored user; onSuccess runs before
                // refreshAll starts loading.
                if (r.ok) { _state.update { it.copy(loggedIn = true, user = r.data ?: it.user) }; onSuccess(); refreshAll() }
                else showToast(r.message)
            } finally {
                authInFlight = false
            }
        }
    }

    fun register(phone: String, password: String, inviteCode: String, nickname: String, agreedToTerms: Boolean, onSuccess: () -> Unit) {
        if (authInFlight) return
        authInFlight = true
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { repo.register(phone, password, inviteCode, nickname, agreedToTerms) }
                if (r.ok) {
                    // 注册成功后用同一账号登录
                    val loginResult = withContext(Dispatchers.IO) { loginForRegister(phone, password) }
                    // If the follow-up login fails, its message is shown and loggedIn stays
                    // unchanged; finally still clears authInFlight.
                    if (!loginResult.ok) { showToast(loginResult.message); return@launch }
                    // The stored user comes from the registration result r, not from the login
                    // result.
                    _state.update { it.copy(loggedIn = true, user = r.data ?: it.user) }; onSuccess(); refreshAll()
                } else showToast(r.message)
            } finally {
                authInFlight = false
            }
        }
    }

    fun hasAcceptedAgreement(phone: String) = repo.hasAcceptedAgreement(phone)
    fun hasEverAcceptedAgreement(phone: String) = repo.hasEverAcceptedAgreement(phone)

    /**
     * State is reset synchronously before onDone, so the callback sees an empty state; the toast
     * flow is not cleared.
     */
    fun logout(onDone: () -> Unit) { repo.logout(); _state.value = AppUiState(); onDone() }

    /**
     * Each config accessor tolerates a null remoteConfig: getters fall back to defaults and
     * setters do nothing.
     */
    fun serverBaseUrl(): String = repo.remoteConfig?.serverBaseUrl ?: "https://app-server.example"
    fun setServerBaseUrl(url: String) { repo.remoteConfig?.serverBaseUrl = url }
    fun remoteEnabled(): Boolean = repo.remoteConfig?.remoteEnabled ?: false
    fun setRemoteEnabled(enabled: Boolean) { repo.remoteConfig?.remoteEnabled = enabled }
    fun testConnection(url: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // The URL is saved before testing, so it stays set even when the test fails.
            repo.remoteConfig?.serverBaseUrl = url
            val r = repo.testConnection()
            onResult(r.ok, r.message)
        }
    }
    fun refreshFromServer() {
        // The result message is shown either way; page data is reloaded only on success.
        viewModelScope.launch { val r = repo.refreshFromServer(); showToast(r.message); if (r.ok) refreshAll() }
    }

    // -- 拉取可收款的设备二维码 --
    fun refreshAgentDeviceQr() {
        if (!repo.isRemoteEnabled()) return
        // If the repository returns no data, payableDeviceQr keeps its previous value.
        viewModelScope.launch { withContext(Dispatchers.IO) { repo.refreshAgentDeviceQr() }; _state.update { it.copy(payableDeviceQr = repo.payableDeviceQrs().data ?: it.payableDeviceQr) } }
    }

    // -- Intents 方法 --
    fun applyWaterCardRecharge(phone: String, amount: String, onDone: () -> Unit) {
        // Each of these three methods only launches a helper; the result handling lives in that
        // helper.
        viewModelScope.launch { applyWaterCardRechargeTask(amount, phone, onDone) }
    }
    fun applyFreeDeviceRecharge(phone: String, amount: String, star: StarLevel, onDone: () -> Unit) {
        viewModelScope.launch { applyFreeDeviceRechargeTask(amount, phone, star, onDone) }
    }
    fun applyDiscountRecharge(hydroAmount: String) {
        viewModelScope.launch { applyDiscountRechargeTask(hydroAmount) }
    }
    fun applyWithdraw(hydroAmount: String, wechatPhone: String = "", wechatName: String = "", onNeedWechatInfo: () -> Unit = {}) {
        viewModelScope.launch {
            // 没有微信收款信息时先让页面补填
            if (wechatPhone.isBlank() && wechatPayee().phone.isNullOrBlank()) { onNeedWechatInfo(); return@launch }
            submitWithdraw(this@AppViewModel, hydroAmount, onNeedWechatInfo, wechatPhone, wechatName)
        }
    }

    /** 返回已保存的微信提现收款人信息 */
    fun wechatPayee(): AppRepository.WechatPayee = repo.wechatPayee().data ?: AppRepository.WechatPayee()

    /** 保存微信提现信息（手机号+姓名）。成功后刷新，并可衔接提现。 */
    fun saveWechatPayee(phone: String, name: String, thenApplyWithdraw: String? = null) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { repo.saveWechatPayee(phone, name) }
            if (r.ok) {
                showToast("微信转账信息已保存")
                refreshAll()
                // The withdraw is launched right after refreshAll is launched, not after it
                // finishes. It passes no payee arguments, so it relies on the saved payee now
                // stored in the repository.
                thenApplyWithdraw?.takeIf { it.isNotBlank() }?.let { applyWithdraw(it) }
            } else showToast(r.message)
        }
    }
    fun bindDevice(code: String, category: DeviceCategory = DeviceCategory.SELF) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { repo.bindDevice(code, category) }
            if (r.ok) {
                // "-" is shown when the result has no agentId; with no current user the label is
                // StarLevel.of(0).
                val agentId = r.data?.agentId ?: "-"
                val star = StarLevel.of(repo.currentUser()?.starLevel ?: 0).label
                showToast("设备绑定成功，绑定代理商ID：${agentId}，当前星级：${star}")
                refreshAll()
            } else showToast(r.message)
        }
    }

    /** 解绑一台已绑设备 */
    fun unbindDevice(id: Long) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { repo.unbindDevice(id) }
            if (r.ok) { showToast("已解绑设备"); refreshAll() } else showToast(r.message)
        }
    }

    fun loadWaterMachines() {
        // This is set before launching so the loading indicator shows at once. On failure
        // waterMachines is reset to an empty DTO rather than kept.
        _state.update { it.copy(waterMachinesLoading = true) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { repo.waterMachines() }
            // Failure also clears the loading flag, because both fields are set in one update.
            _state.update { it.copy(waterMachines = r.data ?: AppWaterMachineDto(), waterMachinesLoading = false) }
            if (!r.ok) showToast(r.message)
            else if (r.message != "success" && r.data?.claimable?.isEmpty() == true && r.message.contains("演示模式")) showToast(r.message)
        }
    }

    fun claimWaterMachine(deviceGuid: String? = null, deviceNo: String? = null, remark: String = "") {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { repo.claimWaterMachine(deviceGuid, deviceNo, remark) }
            if (r.ok) {
                // A null needManualReview counts as false, so the plain confirmation is shown.
                val needsManualReview = r.data?.needManualReview == true
                showToast(if (needsManualReview) "认领申请已提交。这台水机在水厂那边没有登记到你名下，需要管理员人工核实" else "认领申请已提交，管理员通过后你伞下下级就能看到这台水机的收款码")
                // Only the water machine list is reloaded here, not the full page data.
                loadWaterMachines()
            } else showToast(r.message)
        }
    }

    fun markMessagesRead() {
        // With zero unread messages in state, no call is made; markMessageRead below has no such
        // check.
        if (_state.value.unreadMessages == 0) return
        viewModelScope.launch { withContext(Dispatchers.IO) { repo.markAllMessagesRead() }; refreshAll() }
    }

    fun markMessageRead(id: Long) {
        viewModelScope.launch { withContext(Dispatchers.IO) { repo.markMessageRead(id) }; refreshAll() }
    }

    /** 重置演示数据并退出登录 */
    fun resetDemoData() {
        // Runs synchronously. The state is replaced before the toast is set, so the message is not
        // lost by the reset.
        repo.resetDemoData()
        repo.logout()
        _state.value = AppUiState()
        showToast("演示数据已重置，请重新登录")
    }

    /**
     * modelClass is ignored and an AppViewModel is always built, so the unchecked cast holds only
     * when AppViewModel is requested.
     */
    class Factory(private val repo: AppRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(repo) as T
    }
}
