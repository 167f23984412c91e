/*
 * Holds a panel's office materials and tracks which one was clicked and which one is showing.
 * isInOfficeMode depends only on whether a material is showing. officeClick forwards a click to
 * that material, so it may only be called while one is set. Listeners are kept in insertion order,
 * and removing one drops its first matching entry.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.OfficeMaterial

open class OldOfficeManager(
    val panelManager: PanelManager,
) {
    private val mOnOfficeModeList: MutableList<OnOfficeModeListener> = ArrayList()

    // 当前点击的办公素材，与 mClickedOffice 共用
    var officeMaterial: OfficeMaterial?
        get() = mClickedOffice
        set(office) {
            mClickedOffice = office
        }

    private var mShowingOffice: OfficeMaterial? = null
    private val mBackUpShapeMatrixForShowOffice = ShapeMatrix()
    private var mBackUpMovableForShowOffice = true

    fun addOnOfficeModeListener(listener: OnOfficeModeListener) {
        mOnOfficeModeList.add(listener)
    }

    fun removeOnOfficeModeListener(listener: OnOfficeModeListener) {
        mOnOfficeModeList.remove(listener)
    }

    val showingOffice: OfficeMaterial?
        get() = mShowingOffice

    fun offices(): List<OfficeMaterial> {
        return mOffices
    }

    /**
     * Scans the list in order and returns the first material with a matching id. It returns null
     * when no material matches or the list is empty.
     */
    fun getOfficeMaterial(id: Int): OfficeMaterial? {
        for (om in mOffices) {
            if (om.id == id) {
                return om
            }
        }
        return null
    }

    val offices: List<OfficeMaterial>?
        get() = mOffices
    /**
     * This is open, so a subclass may override it, and both offices and offices() read this same
     * list.
     */
    open var mOffices: List<OfficeMaterial> = ArrayList()

    open var mClickedOffice: OfficeMaterial? = null


    fun officeClick(action: Int) {
        mShowingOffice!!.click(action)
    }

    fun sendOfficeSetPage(office: OfficeMaterial, page: Int) {
    }

    fun sendOfficeExportImage(office: OfficeMaterial, page: Int) {
    }

    fun showOfficeMode(office: OfficeMaterial, net: Boolean) {
    }

    fun exitOfficeMode(net: Boolean) {
    }

    val isInOfficeMode: Boolean
        get() = mShowingOffice != null

    fun drawOffice() {
    }

    interface OnOfficeModeListener {
        fun showOfficeMode()

        fun exitOfficeMode()
    }
}
