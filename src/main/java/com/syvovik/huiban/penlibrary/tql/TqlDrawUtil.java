/*
 * Handles dots from a TQL pen. compareDot gathers each stroke's dots until pen-up, settles them
 * onto one page and hands them to dotManager, which stores them and checks who owns the page. On a
 * background thread, dotManager then asks matchFinishDot whether the stroke fell inside the
 * paper's submit box. When it did, sqlProcess gathers the stored dots of every page of that paper,
 * writes them to a trail file and commits the paper, while drawDot and matchFinishDot draw through
 * one shared TqlDrawViewUtil onto per-page views kept in maps.
 */
package com.syvovik.huiban.penlibrary.tql;

import android.content.Context;
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.data.PaperData;
import com.syvovik.huiban.penlibrary.data.PenNotice;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.DotInfo;
import com.syvovik.huiban.penlibrary.util.BookUtil;
import com.syvovik.huiban.penlibrary.util.DrawUtil;
import com.midera.tqlpencomm.Dot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 点数据管理类
 * 1、新Dot数据插入数据库
 * 2、处理笔迹识别
 * 3、处理坐标点转换并绘图
 */
public class TqlDrawUtil extends DrawUtil<DrawView,Dot> {

    private static TqlDrawUtil bookDataUtil;

    private static TqlDrawViewUtil tqlDrawViewUtil;

    /**
     * This is singleton access: mContext is replaced on every call, while the shared
     * TqlDrawViewUtil keeps the context given on the first call.
     */
    public static TqlDrawUtil getInstance(Context context){
        mContext= context;
        if (bookDataUtil==null){
            bookDataUtil = new TqlDrawUtil();
            tqlDrawViewUtil = new TqlDrawViewUtil(mContext);

        }
        return bookDataUtil;
    }

    @Override
    public void sqlProcess(String bookPageID, boolean isOffline) {
        BookData bookData= searchData(Constant.stuId,bookPageID);
        if (bookData == null){
            return;
        }
        // Only papers that are uncommitted, failed or already committed are processed; a paper in
        // any other status, such as one being committed, is left alone.
        boolean doProcess = (bookData.getCommitStatus()==BookData.STATUS_UNCOMMIT)||(bookData.getCommitStatus()==BookData.STATUS_COMMIT_FAILE)||(bookData.getCommitStatus()==BookData.STATUS_COMMIT_SUCCESS);

        if (doProcess){
            // The status changes only in memory here; setTqlDotInfo persists it with
            // insertOrUpdate before the commit.
            bookData.setCommitStatus(BookData.STATUS_COMMITINGT);

            // A paper owned by another student is deleted together with its page view instead of
            // being committed.
            if(!Constant.stuId.equals(bookData.getStuId())){
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_NOT_ME,"非本人答题卡，请核对后再作答"));
                PenLibraryInit.getInstance().getDbManager().removeBook(bookData);
                drawViewMap.remove(bookPageID);
                return;
            }

            if (bookData!=null){
                String pageInfo= bookData.getPageInfo();
                // A book with no page info is the one page it was found by.
                String[] pageInfos = {bookPageID};
                // pageInfo lists the paper's page IDs separated by commas, so "a,b" yields two
                // IDs, and the stored dots of both are gathered.
                if (pageInfo!=null){
                    if (pageInfo.contains(",")){
                        pageInfos = pageInfo.split(",");
                    }else {
                        pageInfos = new String[1];
                        pageInfos[0]= pageInfo;
                    }
                }
                List<DotInfo> list = new ArrayList<DotInfo>();
                for(String bookId : pageInfos){
                    List<DotInfo> item = PenLibraryInit.getInstance().getDbManager().findByBookIdInDot(Constant.stuId, bookId);
                    list.addAll(item);
                }
                commitTrail(setTqlDotInfo(list,bookData));
            }
        }
    }

    private BookData setTqlDotInfo(List<DotInfo> dotInfoList,BookData bookData){
        // The trail text is the pen source name and an underscore, followed by each dot's JSON
        // appended in list order with no separator.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(Constant.penSourceName+"_");
        for (DotInfo dotInfo : dotInfoList) {
            strBuilder.append(PenLibraryInit.getGson().toJson(dotInfo));
        }
        String info= strBuilder.toString();
        Log.e(TAG, info);
        // The book record keeps the file path, not the text.
        String path = BookUtil.saveTrail(mContext,info,bookData.getWorkId());
        bookData.setDotInfo(path);
        PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
        return bookData;
    }

    @Override
    protected void drawDot(Dot dot, int type) {
        if (dot==null){
            return;
        }
        // There is one view per SectionID-OwnerID-BookID-PageID page, created on first use with
        // the size getViewXY gives for the type.
        String drawViewKey = dot.SectionID+"-"+dot.OwnerID+"-"+dot.BookID+"-"+dot.PageID;
        DrawView drawView;
        if (drawViewMap.containsKey(drawViewKey)){
            drawView = drawViewMap.get(drawViewKey);
        }else {
            int[] xy = getViewXY(type);
            drawView = new DrawView(mContext,xy[0],xy[1]);
            drawViewMap.put(drawViewKey,drawView);
        }
        tqlDrawViewUtil.draw(drawView,1,dot,type);
    }

    /**
     * TQL papers have no 7.0 lessons: the page's paper is submitted again as sqlProcess does.
     */
    @Override
    public void assemblyDataAndCommit(String workId, String bookPage, boolean isOffline) {
        sqlProcess(bookPage, isOffline);
    }

    @Override
    protected void dotManager(final List<Dot> dataList, String bookPage, final boolean isReadBook){
        // The list must be non-empty, because the first dot names the page for the whole batch.
        Dot dot = dataList.get(0);
        final String bookPageID= dot.SectionID+"-"+dot.OwnerID+"-"+dot.BookID+"-"+dot.PageID;
        // A stroke on a class roster page picks the student, as the Tstudy pen's does.
        if (PenLibraryInit.getInstance().getDbManager().findByTeacherClassBookPage(bookPageID) != null) {
            getStuIdentifyCodeDetailFind(dot.x, dot.y, bookPageID);
            return;
        }
        // 保存点
        for (Dot data : dataList) {
            String type= data.type.name();
            DotInfo dotInfo = new DotInfo(data.Counter,data.SectionID,data.OwnerID,data.BookID,data.PageID,
                    data.timelong,data.x,data.y,data.fx,data.fy,data.force,data.angle,type,Constant.stuId
            ,bookPageID,data.ab_x,data.ab_y,data.color);
            PenLibraryInit.getInstance().getDbManager().insert(dotInfo);
        }

        BookData book = getBookData(bookPageID,dataList.size(),isReadBook);
        // With no book, the dots stay stored but nothing else happens.
        if (book == null)
            return;
       if (book.getCommitStatus()==BookData.STATUS_UNREQUEST){
           return;
       }
           if(!book.getStuId().equals(Constant.stuId)){
           PenLibraryInit.getInstance().getDbManager().removeBook(book);
           drawViewMap.remove(bookPageID);
           // The notice is sent only while writing live and for more than three dots, so a short
           // stray mark on someone else's page stays silent.
           if (!isReadBook&&dataList.size()>3){
               PenLibraryInit.getInstance().sendPenNotice(new PenNotice(5,"非本人答题卡，请核对后作答"));
           }
       }else {
           // Only one finish check runs at a time, so a batch that arrives while a check is
           // running is stored but not checked. The field is cleared whichever way the check ends.
           if (finishThreadListener==null){
               finishThreadListener = new Thread(new Runnable() {
                   @Override
                   public void run() {
                       if (matchFinishDot(dataList,bookPageID,Constant.stuId,isReadBook)){
                           sqlProcess(bookPageID,isReadBook);
                           finishThreadListener = null;
                       }else {
                           finishThreadListener = null;
                       }

                   }
               });
               finishThreadListener.start();
           }

       }


    }

    @Override
    public void compareDot(Dot dot, boolean isReadBook) {
        // Dots are buffered by BookID-PageID only, until a pen-up closes the stroke.
        String bookPageId = dot.BookID+"-"+dot.PageID;
        List<Dot> dataList = new ArrayList<>();
        if (currentCompareMap.containsKey(bookPageId)){
            dataList = currentCompareMap.get(bookPageId);
        }
        dataList.add(dot);
        currentCompareMap.put(bookPageId,dataList);
        if (dot.type == Dot.DotType.PEN_UP){
            Map<String,List<Dot>> pageDotsMap = new HashMap<>();
            // The buffer is copied and cleared first, so the next stroke starts empty.
            pageDotsMap.putAll(currentCompareMap);
            currentCompareMap.clear();
            String bookPage = null;
            int count = 0;
            // When a stroke touched several pages, the page with the most dots wins (ties go to
            // the later entry iterated) and every dot is moved to it. For example, 12 dots on 5-2
            // and 3 on 5-3 all become book 5, page 2. With only one page, bookPage stays null.
            if (pageDotsMap.keySet().size()>1){
                // 取点数最多的BookID-PageID
                for (Map.Entry<String,List<Dot>> entry : pageDotsMap.entrySet()){
                   List<Dot> temDotList  = entry.getValue();
                   if (temDotList.size()>=count){
                        count = temDotList.size();
                        bookPage = entry.getKey();
                   }
                }

                if (bookPage!=null){
                    String[] temBookPage = bookPage.split("-");
                    int bookID = Integer.parseInt(temBookPage[0]);
                    int pageID = Integer.parseInt(temBookPage[1]);
                    for (List<Dot> temDotList:pageDotsMap.values()){
                        for (Dot temdot:temDotList){
                            temdot.BookID = bookID;
                            temdot.PageID = pageID;
                        }
                    }
                }
            }

            List<Dot> allDot = new ArrayList<>();
            for (List<Dot> dataList1 : pageDotsMap.values()){
                allDot.addAll(dataList1);
            }

            dotManager(allDot,bookPage,isReadBook);
        }
    }

    @Override
    protected boolean matchFinishDot(List<Dot> dataList, String bookPageID, String stuId, boolean isReadBook) {
        BookData book = searchData(stuId, bookPageID);
        if (book==null){
            return false;
        }
        PaperData paperData = PenLibraryInit.getGson().fromJson(book.getDetail(),PaperData.class);
        if (paperData==null){
            return false;
        }
        String correctPageInfo = paperData.getCorrect_pageNum();

        // A page number with a single dash gets the 0-3- prefix so it matches the four-part key:
        // 12-4 becomes 0-3-12-4.
        if (BookUtil.countStr(correctPageInfo,"-")==1){
            correctPageInfo = "0-3-"+correctPageInfo;
        }
        int x = paperData.getCorrect_x();
        int y = paperData.getCorrect_y();
        int w = paperData.getCorrect_w();
        int h = paperData.getCorrect_h();
        //按坐标位置换算出像素范围
        int xMin = x * 2;
        int xMax = xMin + w * 2;
        int yMin = y * 2;
        int yMax = yMin + h * 2+10;

        if(!bookPageID.equals(correctPageInfo)){
            return false;
        }

        int count = 0;
        boolean isHasDown = false;
        // The end view is kept per student and page between calls until a check succeeds.
        String drawViewKey = stuId+"-"+bookPageID;
        DrawView drawview;
        if (endDrawViewMap.containsKey(drawViewKey)){
            drawview = endDrawViewMap.get(drawViewKey);
        }else{
            drawview=  BookUtil.getDrawView(tqlDrawViewUtil,mContext,book.getType());
            endDrawViewMap.put(drawViewKey,drawview);
        }
        for (Dot dot : dataList){
            float[] floatnum = tqlDrawViewUtil.changeDrawDot(dot,book.getType());
            float fx  = floatnum[0];
            float fy  = floatnum[1];
            Log.e(TAG,"转换后x:"+fx+"-----转换后：y:"+fy);
            if (fx>=xMin&&fx<=xMax&&fy>=yMin&&fy<=yMax){
                // A paper that is already committing or committed ends the check at its first dot
                // inside the box.
                if (book.getCommitStatus() == BookData.STATUS_COMMIT_SUCCESS||book.getCommitStatus()==BookData.STATUS_COMMITINGT){
                    return false;
                }
                count++;
                // The first dot inside the box is made a pen-down so its line does not join a
                // point from outside; this changes the caller's dot.
                if (!isHasDown){
                    if (dot.type!= Dot.DotType.PEN_DOWN){
                        dot.type = Dot.DotType.PEN_DOWN;
                    }
                    isHasDown=true;
                }
                tqlDrawViewUtil.draw(drawview,1,dot,book.getType());
            }
        }
        // A true result needs at least four dots in the box; fewer returns false and keeps the end
        // view.
        if (count == 0){
            return false;
        }
        if (count!=0 &&count <4){
            return false;
        }
        if ((count>3)){
            endDrawViewMap.remove(drawViewKey);
            return true;
        }

        return false;
    }
}
