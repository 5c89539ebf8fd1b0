/*
 * Integer result codes from 0 to 29, one for each outcome of SDK start-up, login, logout, platform
 * checks, account switching, payment, guest binding, real-name checks and mobile binding.
 */
package com.xd.xdsdk;

/**
 * The values follow declaration order rather than topic, so guest bind success is 24 and failure
 * is 27. The fields are compile-time constants that Java copies into the code that uses them, so
 * renumbering changes their meaning for any code built against the old values; a new code takes
 * the next free number, 30.
 */
public class Constants {

	//SDK初始化成功
	final static public int XD_ACTION_RET_INIT_SUCCESS = 0;

	//SDK初始化失败
	final static public int XD_ACTION_RET_INIT_FAIL = 1;

	//登陆成功
	final static public int XD_ACTION_RET_LOGIN_SUCCESS = 2;

	//登陆超时
	final static public int XD_ACTION_RET_LOGIN_TIMEOUT = 3;

	//无需登陆（已经登陆）
	final static public int XD_ACTION_RET_LOGIN_NO_NEED = 4;

     //登陆取消
	final static public int XD_ACTION_RET_LOGIN_CANCEL = 5;

	//登陆失败
	final static public int XD_ACTION_RET_LOGIN_FAIL = 6;

	//登出成功
	final static public int XD_ACTION_RET_LOGOUT_SUCCESS = 7;

	//登出失败
	final static public int XD_ACTION_RET_LOGOUT_FAIL = 8;

	//平台验证通过,可进入游戏了
	final static public int XD_ACTION_RET_PLATFORM_ENTER = 9;

	//平台验证不通过,调用大厅的登陆重新登陆.
	final static public int XD_ACTION_RET_PLATFORM_BACK = 10;

	//调用暂停界面方法
	final static public int XD_ACTION_RET_PAUSE_PAGE = 11;

	//调用退出界面方法
	final static public int XD_ACTION_RET_EXIT_PAGE = 12;

	//查询用户是否实名认证
	final static public int XD_ACTION_RET_ANTIADDICTIONQUERY = 13;

	//展示实名认证界面
	final static public int XD_ACTION_RET_REALNAMEREGISTER = 14;

	//切换帐号成功
	final static public int XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS = 15;

	//切换帐号失败
	final static public int XD_ACTION_RET_ACCOUNTSWITCH_FAIL = 16;

	//充值成功
	final static public int XD_PAYRESULT_SUCCESS = 17;

  	//充值失败
	final static public int XD_PAYRESULT_FAIL = 18;

	//用户取消充值
	final static public int XD_PAYRESULT_CANCEL = 19;

	//网络错误
	final static public int XD_PAYRESULT_NETWORK_ERROR = 20;

	//产品信息不完整
	final static public int XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE = 21;

	//支付订单提交未完成
	final static public int XD_PLATFORM_ERROR_ORDER_SERIAL_SUBMITTED = 22;

	//试玩登陆成功
	final static public int XD_ACTION_RET_LOGIN_GUESTMODE = 23;

	//试玩帐号绑定手机成功(不用login)
	final static public int XD_ACTION_GUEST_BIND_SUCCESS = 24;

  //实名方式验证通过
	final static public int XD_ACTION_RET_REALNAME_SUCCESS = 25;

  	//实名方式验证失败
	final static public int XD_ACTION_RET_REALNAME_FAILED = 26;

  	//试玩帐号绑定手机失败(不用login)
	final static public int XD_ACTION_GUEST_BIND_FAILED = 27;

  	//手机认证通过
	final static public int XD_ACTION_RET_BINDMOBILE_SUCCESS = 28;

  	//手机认证失败
	final static public int XD_ACTION_RET_BINDMOBILE_FAILED = 29;
}
