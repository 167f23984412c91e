/*
 * Defines the fixed vocabulary of the shared-room network layer. It holds event-name strings
 * exchanged with the room server, join-result and room-ability codes, message-type strings, and
 * the numeric action codes for whiteboard operations. Everything except delayUpdateScreenRect
 * lives in the companion object, so the values are shared by every instance and every subclass of
 * this open class. Public members are reached as PanelNetManager.NAME. mSocketAddress is a single
 * private var in that companion, so one value is shared across the whole process rather than held
 * per instance.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.utils.PaintView

open class PanelNetManager(panelManager:PanelManager){
    /**
     * The only per-instance state; the reference is fixed for the life of the instance, so any
     * update has to go through this Rect object itself.
     */
    val delayUpdateScreenRect = Rect()
    companion object{

        // Re-evaluated on every call and not cached: true when either PaintView.is648() or
        // PaintView.is828() returns true, false only when both return false.
        fun isAgoraVideoProblem() = (PaintView.is648() || PaintView.is828())

        private var mSocketAddress : String = ""

        private val AGORA_ID: String = "YOUR_AGORA_APP_ID"

        //create_room,用户向服务器发生创建房间的请求；
        private const val EVENT_CREATE_ROOM = "create_room"

        //join_room，用户向服务器发生加入房间的请求；
        private const val EVENT_JOIN_ROOM = "join_room"

        //leave_room，用户向服务器发出离开房间的请求；
        private const val EVENT_LEAVE_ROOM = "leave_room"

        //left_room，服务器向同房间的其它用户返回用户离开房间的通知；
        private const val EVENT_LEFT_ROOM = "left_room"

        // A different event string from EVENT_LEFT_ROOM, not an alias of it, so code handling one
        // does not match the other.
        private const val EVENT_SOMEONE_LEFT_ROOM = "someone_left_room";

        //create_room_response，服务器对房间创建请求返回的结果，包含房间id、用户id、在房间中的位置等；
        private const val EVENT_CREATE_ROOM_RESPONSE = "create_room_response"

        //join_room_response，服务器对房间加入请求返回的结果，包含房间id、用户id等；
        private const val EVENT_JOIN_ROOM_RESPONSE = "join_room_response"

        //join_new_user，服务器向已经在房间中的用户发送新用户加入的通知。
        private const val EVENT_JOIN_NEW_USER = "join_new_user"

        //note，客户端 emit 此事件用来发送 Note 数据；
        private const val EVENT_ON_NOTE_COMING = "note"

        //lock，客户端 emit 此事件用来锁定画布，但画布锁定仅标识为锁定状态并不影响Note的传输；
        private const val EVENT_LOCK = "lock"

        //lock_response，服务器接收到 lock 事件后响应的事件，用来标识是否锁定成功；
        private const val EVENT_LOCK_RESPONSE = "lock_response"

        //lock_coming，服务器接收到 lock 事件后向房间广播此事件，用来标识画布的锁定状态；
        private const val EVENT_LOCK_COMING = "lock_coming"

        //event，客户端 emit 此事件用来控制 bedot 状态；
        private const val EVENT_PANEL_EVENT = "event"

        //send_status，服务器接收到 event 事件后向房间广播此事件，返回 bedot 状态；
        private const val EVENT_SEND_STATUS = "send_status"

        //require_note，进入房间的用户向房间的其他用户发送此事件，请求他们发送最新的 Note 数据；
        private const val EVENT_REQUIRE_NOTE = "require_note"

        //get_agora_rtc_token，在进入房间前先请求 AGORA RTC token；
        private const val EVENT_GET_RTC_TOKEN = "get_agora_rtc_token"

        //kick_out，客户端向服务器端发送踢出用户事件；
        private const val EVENT_KICK_OUT = "kick_out"

        //kick_out_one，服务器接收到 kick_out事件后向房间广播踢出用户的信息；
        private const val EVENT_KICK_OUT_ONE = "kick_out_one"

        //on_kick_out，SDK 内部解析到此消息判断自己是否被踢出房间；
        private const val EVENT_ON_KICK_OUT = "on_kick_out"

        private const val EVENT_GET_USER_INFO = "get_user_info"

        private const val EVENT_MESSAGE = "message"

        private const val EVENT_ON_GET_USER_INFO = "on_get_user_info"

        private const val EVENT_ON_REQUEST_USER_INFO = "on_request_user_info"

        private const val EVENT_ON_MESSAGE = "on_message"

        private const val CONNECT_EVENT_UNKNOWN = 0
        private const val CONNECT_EVENT_JOIN = 1
        private const val CONNECT_EVENT_CREATE = 2

        const val EVENT_ARRIVE_LEFT = 0
        const val EVENT_ARRIVE_PROMOTE = 1

        //加入房间结果
        const val JOIN_ROOM_RESULT_SUCESS = 0
        // Join-result codes are not contiguous: 0, 2, 3 and 4 are assigned and 1 is not, so
        // compare against these constants rather than testing a numeric range.
        const val JOIN_ROOM_RESULT_WRONG_ROOM = 2
        const val JOIN_ROOM_RESULT_TOO_MUCH = 3
        const val JOIN_ROOM_RESULT_WRONG_PASSORD = 4

        private const val WEB_KEY_USER_NAME = "user_name"
        private const val WEB_KEY_CONFEREES = "conferees"
        private const val WEB_KEY_OWNER = "owner"
        private const val WEB_KEY_ROOM_ABILITY = "ability"

        // String message types; three of them share a name with an ACTION_ code below:
        // SET_PEN_COLOR pairs with 37, SET_BACKGROUND_CELL with 38 and TEXT_MODIFY with 44.
        const val NET_MSG_SET_PEN_COLOR = "set_pen_color"
        const val NET_MSG_SET_BACKGROUND_CELL = "set_bg_cell"
        const val NET_MSG_OFFICE_SHOW_MODE = "office_show_fullscreen"
        const val NET_MSG_OFFICE_EXIT_SHOW_MODE = "office_hide_fullscreen"
        const val NET_MSG_OFFICE_SET_PAGE = "office_set_page"
        const val NET_MSG_OFFICE_EXPORT_IMAGE = "office_export_image"
        const val NET_MSG_TEXT_MODIFY = "set_text_modify"


        /*
         * 0：纯手写，不带多媒体
         * 1：手写+图片+文档，不带音视频
         * 2：手写+图片+文档+音视频
         * */
        const val ROOM_ABILITY_NOTHING = 0
        // Per the comment above, each level includes everything the level below allows, so a
        // comparison such as ability >= ROOM_ABILITY_ONLY_PAINT reads as at least images and
        // documents.
        const val ROOM_ABILITY_ONLY_PAINT = 1
        const val ROOM_ABILITY_WITH_MULTIMEDIA = 2

        // Private compile-time constants, so any branch on them in this class is fixed when
        // compiled and cannot be switched at run time.
        private const val WEB_JOIN_AUTO = true
        private const val WEB_TEST = true

        //Actions，前端画板所有的动作,动作进行转场或加速
        //画笔按下
        const val ACTION_PAINT_DOWN = 0

        //画笔移动
        const val ACTION_PAINTING = 1
        // Down, move and up take 0, 1 and 2 in stroke order. Across the list the codes run from 0
        // to 44 with 15 unassigned, so they cannot serve as a gap-free array index.
        const val ACTION_PAINT_UP = 2

        //清空画板
        const val ACTION_CLEAN_BOARD = 3

        //撤销
        const val ACTION_UNDO = 4

        //重做
        const val ACTION_REDO = 5

        //删除素材
        const val ACTION_ERASE_MATERIAL = 6

        //橡皮擦大小改变，改变橡皮擦大小需要对素材进行拆分
        const val ACTION_ERASE_SIZE = 7

        //插入素材（图片，多边形计算后的素材等）
        const val ACTION_INSERT_IMAGE = 8

        //画板matrix
        const val ACTION_BOARD_MATRIX = 9

        //修改素材图形的matrix
        const val ACTION_MODIFY_SHAPEMATRIX = 10

        //修改背景
        const val ACTION_CHANGE_BACKGROUND = 11

        //素材被点中，用于判断手是否在移动素材
        const val ACTION_MATERIAL_SELECTED = 12

        //修改素材shapeMatrix
        const val ACTION_MODIFY_MATERIAL_SHAPEMATRIX = 13

        //修改模式
        const val ACTION_MODIFY_MODE = 14

        //橡皮擦擦除结束，重新最为素材加入并计算轮廓
        const val ACTION_STOP_ERASE_SIZE = 16

        //设置Page
        const val ACTION_SET_PAGE = 17

        //增加新页，修改Page
        const val ACTION_ADD_PAGE = 18

        //删除页，修改Page
        const val ACTION_DELETE_PAGE = 19

        //翻页，历史页或者36页备份恢复，恢复PageIndex
        const val ACTION_RESTORE_PAGE = 20

        //选择按钮点击
        const val ACTION_SELECT_BUTTON = 21

        //画笔快速绘制最后一笔，和func_down - func_up之前的移动点
        const val ACTION_FAST_DRAW = 22

        //选中拖动和缩放,能插入点就插入
        const val ACTION_SELECTED_MOVE_AND_ZOOM = 23

        //画多边形
        const val ACTION_DRAW_SHAPE = 24

        //删除素材
        const val ACTION_DELETE_MATERIALS = 25

        //针对填编界面和FUN_PEN模式在back包最后融入的down事件，适用于直接画线
        const val ACTION_FUNPEN_DOWN_EVENT = 26

        //针对FUN_PEN模式在back包最后融入的move事件
        const val ACTION_FUNPEN_MOVE_EVENT = 27

        //针对FUN_PEN模式在back包最后融入的up事件
        const val ACTION_FUNPEN_UP_EVENT = 28

        //因橡皮擦产生的拆分
        const val ACTION_ERASE_SPLIT = 29

        //画笔绘制圆
        const val ACTION_DRAW_CIRCLE = 30

        //多边形绘制，移动
        const val ACTION_DRAW_POLYGON = 31

        //选择按钮长按点击，删除
        const val ACTION_SELECT_BUTTON_DELETE = 32

        //reDrawRect()
        const val ACTION_REDRAW_RECT = 33;

        const val ACTION_ERASE_RECT = 34;

        //点选多边形
        const val ACTION_DRAW_SHAPE_POLYGON = 35;

        //扫雷工具
        const val ACTION_FUNPEN_ACTIONS_EVENT = 36;

        //画笔颜色
        const val ACTION_SET_PEN_COLOR = 37;

        //背景图、背景格
        const val ACTION_SET_BACKGROUND_CELL = 38;

        //添加ppt文件
        const val ACTION_ADD_PPT = 39;

        //添加pdf文件
        const val ACTION_ADD_PDF = 40;

        //添加word文件
        const val ACTION_ADD_WORD = 41;

        //word、pdf、ppt素材和特殊素材拆分，一些特殊素材是不能签批文档的素材
        const val ACTION_OFFICE_SPLIT = 42

        //特殊素材文本
        const val ACTION_INSERT_TEXT = 43

        //修改文本内容
        const val ACTION_TEXT_MODIFY = 44
    }
}
