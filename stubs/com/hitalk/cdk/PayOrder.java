// Stand-in for the Hitalk SDK's pay order: keeps what the app hands to the SDK.
package com.hitalk.cdk;

import java.util.Date;

public class PayOrder {
    public String areaId, areaName, roleId, roleName, productId, productName, productDescribe,
            gameOrderNo, extension, sign;
    public int roleLevel, vipGrade, amount, timestamp;
    public Date createTime;

    public void setAreaId(String areaId) { this.areaId = areaId; }
    public void setAreaName(String areaName) { this.areaName = areaName; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public void setRoleLevel(int roleLevel) { this.roleLevel = roleLevel; }
    public void setVipGrade(int vipGrade) { this.vipGrade = vipGrade; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setProductName(String productName) { this.productName = productName; }
    public void setProductDescribe(String productDescribe) { this.productDescribe = productDescribe; }
    public void setGameOrderNo(String gameOrderNo) { this.gameOrderNo = gameOrderNo; }
    public void setAmount(int amount) { this.amount = amount; }
    public void setExtension(String extension) { this.extension = extension; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public void setSign(String sign) { this.sign = sign; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
