/*
 * Handles login and registration between ILoginOrRegisterView and LoginOrRegisterModelImp. Each
 * action reads its input from the view, validates it, hashes the password with CommonUtils.makeMD5
 * and starts a model request. The model's callbacks then tell the view the outcome. On success the
 * account and its hashed password go into preferences. login stores the hash in password, and the
 * lookup callback compares against it, so the two depend on call order.
 */
package com.example.xf.flag.presenter;

import android.text.TextUtils;

import com.example.xf.flag.bean.UserAccount;
import com.example.xf.flag.model.ILoginOrRegisterModel;
import com.example.xf.flag.model.LoginOrRegisterModelImp;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.view.ILoginOrRegisterView;

public class LoginOrRegisterPersenterImp implements ILoginOrRegisterPresenter,LoginOrRegisterModelImp.OnResultListener{
    private ILoginOrRegisterView loginOrRegisterView;
    /**
     * MD5 of the password typed at login, kept until onGetUserAccountFinished compares it. A
     * second login before that callback overwrites it.
     */
    private String password;
    private ILoginOrRegisterModel loginOrRegisterModel;

    public LoginOrRegisterPersenterImp(ILoginOrRegisterView loginOrRegisterView){
        this.loginOrRegisterView = loginOrRegisterView;
        loginOrRegisterModel = new LoginOrRegisterModelImp(this);
    }
    @Override
    public void login() {
        // Only empty strings are rejected here, whereas register also rejects null through
        // TextUtils.isEmpty.
        if("".equals(loginOrRegisterView.getLoginAccount())||"".equals(loginOrRegisterView.getLoginPassword())){
            loginOrRegisterView.loginFailed();
            loginOrRegisterView.toastMessage("密码或账户不能为空");
            return;
        }
        loginOrRegisterView.loginIng();
        password = CommonUtils.makeMD5(loginOrRegisterView.getLoginPassword());
        // The outcome arrives in onGetUserAccountFinished.
        loginOrRegisterModel.getUserAccountByAccount(loginOrRegisterView.getLoginAccount());
    }

    @Override
    public void register() {
        if(TextUtils.isEmpty(loginOrRegisterView.getRegisterAccount())||TextUtils.isEmpty(loginOrRegisterView.getRegisterPassword())){
            loginOrRegisterView.registerFailed("密码或账户不能为空");
            return;
        }
        if(!loginOrRegisterView.getRegisterPassword().equals(loginOrRegisterView.getRegisterRepeatPassword())){
            loginOrRegisterView.registerFailed("密码不一致");
            return;
        }
        UserAccount userAccount = new UserAccount();
        // The account string serves as both the object id and the account field.
        userAccount.setObjectId(loginOrRegisterView.getRegisterAccount());
        userAccount.setAccount(loginOrRegisterView.getRegisterAccount());
        // Only the hash of the password is sent to the model.
        userAccount.setPassword(CommonUtils.makeMD5(loginOrRegisterView.getRegisterPassword()));
        loginOrRegisterModel.saveUserAccount(userAccount);
    }

    @Override
    public void onDestory() {
        loginOrRegisterView = null;
        loginOrRegisterModel = null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onSaveUserAccountFinished(int resultCode, UserAccount userAccount,String message) {
        if(loginOrRegisterView!=null){
            if(resultCode == LoginOrRegisterModelImp.RESULT_SUCCEED){
                loginOrRegisterView.registerSucceed(userAccount);
                saveUserAccountToLocal(userAccount);
            }else{
                loginOrRegisterView.registerFailed(message);
            }
        }
    }

    @Override
    public void onGetUserAccountFinished(int resultCode, UserAccount userAccount, String message) {
        if(loginOrRegisterView!=null){
            if(resultCode == LoginOrRegisterModelImp.RESULT_SUCCEED){
                // Compares the stored hash with the hash computed in login; a mismatch fails with
                // "密码错误".
                if(!password.equals(userAccount.getPassword())){
                    loginOrRegisterView.loginFailed();
                    loginOrRegisterView.toastMessage("密码错误");
                }else {
                    loginOrRegisterView.loginSucceed(userAccount);
                    saveUserAccountToLocal(userAccount);
                }
            }else {
                loginOrRegisterView.loginFailed();
                loginOrRegisterView.toastMessage(message);
            }
        }
    }

    /**
     * Stores the account and the hash held in the record: the server row after login, or the new
     * object after registration.
     */
    public static void saveUserAccountToLocal(UserAccount userAccount){
        CommonUtils.savePreference("account","String",userAccount.getAccount());
        CommonUtils.savePreference("password","String",userAccount.getPassword());
    }
}
