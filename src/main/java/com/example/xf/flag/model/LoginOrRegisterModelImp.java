/*
 * Registers and looks up accounts in the Bmob "UserAccount" table, matching on the "account"
 * field. Both methods start an asynchronous Bmob query and report through OnResultListener with
 * RESULT_SUCCEED or RESULT_FAILED and a message. Registration runs the save only inside the
 * query's callback, so the duplicate check finishes before any save starts.
 */
package com.example.xf.flag.model;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.example.xf.flag.bean.UserAccount;

import java.util.List;

public class LoginOrRegisterModelImp implements ILoginOrRegisterModel {
    public static final int RESULT_SUCCEED = 0;
    public static final int RESULT_FAILED = 1;
    /**
     * Every Bmob callback returns early when this is null, so nothing is reported without a
     * listener.
     */
    private OnResultListener listener;
    public LoginOrRegisterModelImp(OnResultListener listener){
        this.listener = listener;
    }
    @Override
    public void getUserAccountByAccount(String account) {
        BmobQuery<UserAccount> bmobQuery = new BmobQuery<UserAccount>("UserAccount");
        bmobQuery.addWhereEqualTo("account",account);
        bmobQuery.findObjects(new FindListener<UserAccount>() {
            @Override
            public void done(List<UserAccount> list, BmobException e) {
                if(listener==null){
                    return;
                }
                if(e==null){
                    // If several rows match, only the first is reported.
                    if(list!=null&&list.size()>0){
                        UserAccount userAccount = list.get(0);
                        if(listener!=null){
                            listener.onGetUserAccountFinished(RESULT_SUCCEED,userAccount,null);
                        }
                    }else {
                        // An empty result is a failure with the message "该账号没有注册", not an error
                        // from Bmob.
                        listener.onGetUserAccountFinished(RESULT_FAILED,null,"该账号没有注册");
                    }

                }else {
                    if(listener != null){
                        // Query errors pass BmobException's message through unchanged.
                        listener.onGetUserAccountFinished(RESULT_FAILED,null,e.getMessage());
                    }
                }
            }
        });

    }

    @Override
    public void saveUserAccount(final UserAccount userAccount) {
        BmobQuery<UserAccount> bmobQuery = new BmobQuery<UserAccount>("UserAccount");
        // Only the account column is requested, which is all the duplicate check below reads.
        bmobQuery.addQueryKeys("account");
        bmobQuery.addWhereEqualTo("account",userAccount.getAccount());
        bmobQuery.findObjects(new FindListener<UserAccount>() {
            @Override
            public void done(List<UserAccount> list, BmobException e) {
                if(listener==null){
                    return;
                }
                if(e==null) {
                    if(list!=null&&list.size()>0){
                        // Each returned row is compared again by account string; the first equal
                        // one fails registration with "该账号已注册" and stops.
                        for(UserAccount account:list){
                            if(userAccount.getAccount().equals(account.getAccount())){
                                listener.onSaveUserAccountFinished(RESULT_FAILED,userAccount,"该账号已注册");
                                return;
                            }
                        }
                    }
                    // Reached only when no returned row has the same account.
                    userAccount.save(new SaveListener<String>() {
                        @Override
                        public void done(String objectId, BmobException e) {
                            if(listener==null){
                                return;
                            }
                            if(e==null){
                                listener.onSaveUserAccountFinished(RESULT_SUCCEED,userAccount,null);
                            }else {
                                // A save failure reports a null account, while a query failure
                                // below reports the passed account.
                                listener.onSaveUserAccountFinished(RESULT_FAILED,null,e.getMessage());
                            }

                        }
                    });
                }else {
                    listener.onSaveUserAccountFinished(RESULT_FAILED,userAccount,e.getMessage());
                }

            }
        });

    }
    public interface OnResultListener{
        void onSaveUserAccountFinished(int resultCode, UserAccount userAccount,String message);//保存用户基本信息结束
        void onGetUserAccountFinished(int resultCode, UserAccount userAccount,String message);//通过账号获取用户信息结束
    }
}
