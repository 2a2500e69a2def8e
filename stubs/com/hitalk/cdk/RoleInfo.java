// Stand-in for the Hitalk SDK's role info: keeps what the app reports to the SDK.
package com.hitalk.cdk;

public class RoleInfo {
    public String areaId, areaName, roleId, roleName;
    public int roleLevel, vipGrade, moneyNum, rolePower;

    public void setAreaId(String areaId) { this.areaId = areaId; }
    public void setAreaName(String areaName) { this.areaName = areaName; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public void setRoleLevel(int roleLevel) { this.roleLevel = roleLevel; }
    public void setVipGrade(int vipGrade) { this.vipGrade = vipGrade; }
    public void setMoneyNum(int moneyNum) { this.moneyNum = moneyNum; }
    public void setRolePower(int rolePower) { this.rolePower = rolePower; }
}
