/*
 * Enumerates permission points, each pairing a permission id string with a Chinese description.
 * The constructor sets both values once and nothing changes them afterwards. The two getters are
 * the only way to read them. The id strings differ in length and form from constant to constant
 * and are kept exactly as written, so callers compare them as whole strings.
 */
package kd.imc.irew.formplugin;

/**
 * @Description: 权限点定义
 *
 */
public enum RimPermItemEnum {
    /**
     * 隐藏
     */
    ACTION_HIDE("hide", "隐藏"),
    /**
     * 编辑
     */
    ITEM_EDIT("0AQ3YJ2LET+U", "编辑"),
    /**
     * 查看
     */
    ITEM_VIEW("47150e89000000ac", "查看"),
    /**
     * 新增
     */
    ITEM_NEW("47156aff000000ac", "新增"),
    /**
     * 修改
     */
    ITEM_MODIFY("4715a0df000000ac", "修改"),
    /**
     * 删除
     */
    ITEM_DELETE("4715e1f1000000ac", "删除"),
    /**
     * 审核
     */
    ITEM_AUDIT("47162f66000000ac", "审核"),
    /**
     * 启用
     */
    ITEM_ENABLE("4730fc5d000000ac", "启用"),
    /**
     * 禁用
     */
    ITEM_DISABLE("47160c2b000000ac", "禁用"),
    /**
     * 打印
     */
    ITEM_PRINT("4730fc9e000000ac", "打印"),
    /**
     * 提交
     */
    ITEM_SUBMIT("804f6478000000ac", "提交"),
    /**
     * 撤销
     */
    ITEM_UNSUBMIT("80513207000000ac", "撤销"),
    /**
     * 下载
     */
    ITEM_DOWNLOAD("4730fc9f000007ae", "下载"),
    /**
     * 发票下载
     */
    BTN_DOWNLOAD("1A06M53D=BCH", "发票下载"),
    /**
     * 发票解绑
     */
    RIM_INV_DEBINDING("22XRYGRH7JEB", "发票解绑"),
    /**
     * 修改发票报销状态
     */
    RIM_UPDATE_EXP_STATUS("22XS2XAN5OT2", "修改发票报销状态"),
    /**
     * 批量下载
     */
    RIM_BATCH_DOWNLOAD("23+Y3P5F6LEE", "批量下载"),
    /**
     * 导出
     */
    ITEM_DERIVE("1O2SPYDXPUDW", "导出"),
    /**
     * 忽略
     */
    ITEM_IGNORE("1PO9HRJU2F0J", "忽略"),
    /**
     * 签收
     */
    ITEM_SIGN("4730fc9f000033ae", "签收"),
    /**
     * 批量查验
     */
    RIM_BATCH_CHECK("23/40QTRX11Y", "批量查验"),
    /**
     * EXCEL导入提交
     */
    RIM_EXCEL_SUBMIT("23/62PGTF0FY", "EXCEL导入提交"),

    /**
     * EXCEL模板下载
     */
    RIM_EXCEL_TEMP_DOWN("23/6H74NBNNY", "EXCEL模板下载"),
    /**
     * 列表数据提交
     */
    RIM_LIST_SUBMIT("23/5V=G2RUCF", "列表数据提交"),
    /**
     * 扫描仪提交
     */
    RIM_SCANNER_SUBMIT("23/6/9H4CZAV", "扫描仪提交"),
    /**
     * 撤销预勾选
     */
    RIM_CANCEL_PRE_CHECK("23/6B4TR10C8", "撤销预勾选"),
    /**
     * 提交勾选确认
     */
    RIM_SELECT_CONFIRM("23/9875BB9E9", "提交勾选确认"),
    /**
     * 单据类型维护
     */
    RIM_EXP_STATUS_UPDATE("23/PEG+R76+A", "单据类型维护"),
    /**
     * 手工同步
     */
    RIM_MANUAL_SYNC("23/RBRAS0S=S", "手工同步"),
    /**
     * 失败重新处理
     */
    RIM_FAIL_RETRY("23/S+X51PPQZ", "失败重新处理"),
    /**
     * 文件上传
     */
    RIM_PC_UPLOAD("1PAF60J9M7WZ", "文件上传"),
	/**
     * 补扫
     */
    RIM_INVOICE_RESCAN("29B4AD6HDLDV", "补扫"),
    /**
     * 停止
     */
    RIM_SYNC_STOP("2334G42Y762K", "停止");

    /**
     * Permission id, taken from the first constructor argument and returned unchanged by
     * getPermId.
     */
    private String permId;

    /**
     * Display label, taken from the second constructor argument.
     */
    private String description;

    /**
     * Stores both arguments as given with no checks, so each getter returns exactly the literal
     * written in the constant list.
     */
    RimPermItemEnum(String permId, String description) {
        this.permId = permId;
        this.description = description;
    }

    /**
     * Returns the id string of this constant, for example the literal "hide" for ACTION_HIDE.
     */
    public String getPermId() {
        return permId;
    }

    public String getDescription() {
        return description;
    }
}
