package com.evrivo.gift.model;

/**
 * 商品详情类
 *
 */
public class GoodsInfo {
	/**
	 * Until a setter runs, strings are null, numbers 0 and flags false. No setter checks its
	 * input, so negative counts or prices are kept as given.
	 */
	private String id; // 主键
	private String title; // 标题
	private String bn; // 货号
	/**
	 * Unlike sellPrice and scorePrice, which are int, this is a double, so only the market price
	 * can carry a fraction.
	 */
	private double marketPrice; // 市场价
	private int sellPrice; // 销售价
	private int scorePrice; // 兑换价格
	private int reserveCount; // 库存数
	private int sellCount; // 出售数
	private boolean isHot; // 是否热销
	private boolean isNew; // 是否新品
	private boolean isRecommend; // 是否推荐
	private boolean isPrivilege; // 是否特权
	private boolean isSell; // 是否销售中
	private boolean isPromotions;// 是否促销
	private String categoryName; // 所属分类
	private int categoryId; // 所属分类id
	private String thumbWeb;// PC端缩略图
	private String thumbMobile;// Mobile端缩略图
	private int viewCount; // 浏览数
	private int collectCount; // 收藏数
	private int applaudCount; // 点赞数
	private int buyCount; // 交易数量
	/**
	 * The mobile and web image sizes come in height and width pairs and stay 0 until set. Any
	 * height-to-width ratio built from them needs a nonzero width first.
	 */
	private int mobileImgHeight;// 手机端图片的高
	private int mobileImgWidth;// 手机端图片的宽
	private int webImgHeight;// web端图片的高
	private int webImgWidth;// web端图片的宽
	private int wishCount;// 心愿数
	/**
	 * validDay and priceDate are kept as plain strings. Nothing here parses or checks their
	 * format.
	 */
	private String validDay; // 上架时间
	private String priceDate;// 价格日期
	private String goodsName;// 商品名字

	private int checkStatus;// 审核状态
	/**
	 * This is a string, not a boolean, so callers must compare the text "0" or "1". It may also be
	 * null when never set.
	 */
	private String isCollect;// 是否收藏 0:未收藏 1:已收藏
	/**
	 * This is kept apart from applaudCount, so the like count shown can differ from the stored
	 * one.
	 */
	private int showNum;// 点赞显示数量

	/**
	 * Always returns 200. It ignores mobileImgWidth and webImgWidth.
	 */
	public int getWidth() {
		return 200;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the bn
	 */
	public String getBn() {
		return bn;
	}

	/**
	 * @param bn
	 *            the bn to set
	 */
	public void setBn(String bn) {
		this.bn = bn;
	}

	/**
	 * @return the marketPrice
	 */
	public double getMarketPrice() {
		return marketPrice;
	}

	/**
	 * @param marketPrice
	 *            the marketPrice to set
	 */
	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	/**
	 * @return the sellPrice
	 */
	public int getSellPrice() {
		return sellPrice;
	}

	/**
	 * @param sellPrice
	 *            the sellPrice to set
	 */
	public void setSellPrice(int sellPrice) {
		this.sellPrice = sellPrice;
	}

	/**
	 * @return the scorePrice
	 */
	public int getScorePrice() {
		return scorePrice;
	}

	/**
	 * @param scorePrice
	 *            the scorePrice to set
	 */
	public void setScorePrice(int scorePrice) {
		this.scorePrice = scorePrice;
	}

	/**
	 * @return the reserveCount
	 */
	public int getReserveCount() {
		return reserveCount;
	}

	/**
	 * @param reserveCount
	 *            the reserveCount to set
	 */
	public void setReserveCount(int reserveCount) {
		this.reserveCount = reserveCount;
	}

	/**
	 * @return the sellCount
	 */
	public int getSellCount() {
		return sellCount;
	}

	/**
	 * @param sellCount
	 *            the sellCount to set
	 */
	public void setSellCount(int sellCount) {
		this.sellCount = sellCount;
	}

	/**
	 * @return the isHot
	 */
	public boolean isHot() {
		// The boolean accessors use isX and setX naming. Under JavaBeans rules the property is
		// therefore "hot", not "isHot", although the field keeps the "is" prefix.
		return isHot;
	}

	/**
	 * @param isHot
	 *            the isHot to set
	 */
	public void setHot(boolean isHot) {
		this.isHot = isHot;
	}

	/**
	 * @return the isNew
	 */
	public boolean isNew() {
		return isNew;
	}

	/**
	 * @param isNew
	 *            the isNew to set
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * @return the isRecommend
	 */
	public boolean isRecommend() {
		return isRecommend;
	}

	/**
	 * @param isRecommend
	 *            the isRecommend to set
	 */
	public void setRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}

	/**
	 * @return the isPrivilege
	 */
	public boolean isPrivilege() {
		return isPrivilege;
	}

	/**
	 * @param isPrivilege
	 *            the isPrivilege to set
	 */
	public void setPrivilege(boolean isPrivilege) {
		this.isPrivilege = isPrivilege;
	}

	/**
	 * @return the isSell
	 */
	public boolean isSell() {
		return isSell;
	}

	/**
	 * @param isSell
	 *            the isSell to set
	 */
	public void setSell(boolean isSell) {
		this.isSell = isSell;
	}

	/**
	 * @return the isPromotions
	 */
	public boolean isPromotions() {
		return isPromotions;
	}

	/**
	 * @param isPromotions
	 *            the isPromotions to set
	 */
	public void setPromotions(boolean isPromotions) {
		this.isPromotions = isPromotions;
	}

	/**
	 * @return the categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param categoryName
	 *            the categoryName to set
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * @return the categoryId
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * @param categoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return the thumbWeb
	 */
	public String getThumbWeb() {
		return thumbWeb;
	}

	/**
	 * @param thumbWeb
	 *            the thumbWeb to set
	 */
	public void setThumbWeb(String thumbWeb) {
		this.thumbWeb = thumbWeb;
	}

	/**
	 * @return the thumbMobile
	 */
	public String getThumbMobile() {
		return thumbMobile;
	}

	/**
	 * @param thumbMobile
	 *            the thumbMobile to set
	 */
	public void setThumbMobile(String thumbMobile) {
		this.thumbMobile = thumbMobile;
	}

	/**
	 * @return the viewCount
	 */
	public int getViewCount() {
		return viewCount;
	}

	/**
	 * @param viewCount
	 *            the viewCount to set
	 */
	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	/**
	 * @return the collectCount
	 */
	public int getCollectCount() {
		return collectCount;
	}

	/**
	 * @param collectCount
	 *            the collectCount to set
	 */
	public void setCollectCount(int collectCount) {
		this.collectCount = collectCount;
	}

	/**
	 * @return the applaudCount
	 */
	public int getApplaudCount() {
		return applaudCount;
	}

	/**
	 * @param applaudCount
	 *            the applaudCount to set
	 */
	public void setApplaudCount(int applaudCount) {
		this.applaudCount = applaudCount;
	}

	/**
	 * @return the buyCount
	 */
	public int getBuyCount() {
		return buyCount;
	}

	/**
	 * @param buyCount
	 *            the buyCount to set
	 */
	public void setBuyCount(int buyCount) {
		this.buyCount = buyCount;
	}

	/**
	 * @return the mobileImgHeight
	 */
	public int getMobileImgHeight() {
		return mobileImgHeight;
	}

	/**
	 * @param mobileImgHeight
	 *            the mobileImgHeight to set
	 */
	public void setMobileImgHeight(int mobileImgHeight) {
		this.mobileImgHeight = mobileImgHeight;
	}

	/**
	 * @return the mobileImgWidth
	 */
	public int getMobileImgWidth() {
		return mobileImgWidth;
	}

	/**
	 * @param mobileImgWidth
	 *            the mobileImgWidth to set
	 */
	public void setMobileImgWidth(int mobileImgWidth) {
		this.mobileImgWidth = mobileImgWidth;
	}

	/**
	 * @return the webImgHeight
	 */
	public int getWebImgHeight() {
		return webImgHeight;
	}

	/**
	 * @param webImgHeight
	 *            the webImgHeight to set
	 */
	public void setWebImgHeight(int webImgHeight) {
		this.webImgHeight = webImgHeight;
	}

	/**
	 * @return the webImgWidth
	 */
	public int getWebImgWidth() {
		return webImgWidth;
	}

	/**
	 * @param webImgWidth
	 *            the webImgWidth to set
	 */
	public void setWebImgWidth(int webImgWidth) {
		this.webImgWidth = webImgWidth;
	}

	/**
	 * @return the wishCount
	 */
	public int getWishCount() {
		return wishCount;
	}

	/**
	 * @param wishCount
	 *            the wishCount to set
	 */
	public void setWishCount(int wishCount) {
		this.wishCount = wishCount;
	}

	/**
	 * @return the validDay
	 */
	public String getValidDay() {
		return validDay;
	}

	/**
	 * @param validDay
	 *            the validDay to set
	 */
	public void setValidDay(String validDay) {
		this.validDay = validDay;
	}

	/**
	 * @return the priceDate
	 */
	public String getPriceDate() {
		return priceDate;
	}

	/**
	 * @param priceDate
	 *            the priceDate to set
	 */
	public void setPriceDate(String priceDate) {
		this.priceDate = priceDate;
	}

	/**
	 * @return the goodsName
	 */
	public String getGoodsName() {
		return goodsName;
	}

	/**
	 * @param goodsName
	 *            the goodsName to set
	 */
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	/**
	 * @return the checkStatus
	 */
	public int getCheckStatus() {
		return checkStatus;
	}

	/**
	 * @param checkStatus
	 *            the checkStatus to set
	 */
	public void setCheckStatus(int checkStatus) {
		this.checkStatus = checkStatus;
	}

	/**
	 * @return the isCollect
	 */
	public String getIsCollect() {
		// Returns the raw string with no conversion to a boolean.
		return isCollect;
	}

	/**
	 * @param isCollect
	 *            the isCollect to set
	 */
	public void setIsCollect(String isCollect) {
		this.isCollect = isCollect;
	}


	/**
	 * @return the showNum
	 */
	public int getShowNum() {
		return showNum;
	}

	/**
	 * @param showNum
	 *            the showNum to set
	 */
	public void setShowNum(int showNum) {
		this.showNum = showNum;
	}



}
