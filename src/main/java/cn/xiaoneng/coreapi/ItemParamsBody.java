package cn.xiaoneng.coreapi;

/**
 * CLASS 商品参数, carried by ChatParamsBody for the app; the core reads none of it.
 */
public class ItemParamsBody {
}
