/*
 * Builds one list row per comment from a list of string-keyed maps, showing the author's nickname,
 * a formatted time, an avatar and the comment text. When a comment replies to someone, the text is
 * prefixed with "回复" and the reply target's nickname is drawn in a fixed color by setTxtStyle.
 * Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.evrivo.gift.ui.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.evrivo.gift.R;
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.ui.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 评论列表适配器类
 * 
 */
public class CommentListAdapter extends GiftBaseAdapter {

    /**
     * Each map must hold memberNickName, createTime, memberHeadImg, replyMemberNickName and
     * comment. Every one except createTime is read with toString without a guard.
     */
    private ArrayList<HashMap<String, Object>> data;
    private BitmapUtils bitmapUtils;

    public CommentListAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> listData) {
        super(act);
        data = listData;
        bitmapUtils = new BitmapUtils(act);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of throwing.
        return data == null ? 0 : data.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            holder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.adapter_comment_list, null);

            holder.tv_commentName = (TextView) convertView.findViewById(R.id.tv_comment_name);

            holder.tv_commentDate = (TextView) convertView.findViewById(R.id.tv_comment_date);

            holder.tv_commentContent = (TextView) convertView.findViewById(R.id.tv_comment_content);

            holder.iv_commentHead = (ImageView) convertView.findViewById(R.id.iv_comment_head);
            holder.icon_comment = (ImageView)convertView.findViewById(R.id.icon_comment);

            // Storing the holder in the tag lets recycled rows skip inflation and the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The comment icon appears only on the first row. Both branches are needed because a
        // recycled row may still carry the state of its previous position.
        if(position == 0) {
        	holder.icon_comment.setVisibility(View.VISIBLE);
        }
        else {
        	holder.icon_comment.setVisibility(View.INVISIBLE);
        }

        holder.tv_commentName.setText(data.get(position).get("memberNickName").toString());
        // createTime must match "yyyy-MM-dd HH:mm:ss". If it is missing or fails to parse, the
        // exception is swallowed and the date view is cleared.
        try {
			String createTime = data.get(position).get("createTime").toString();
			if (createTime != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				holder.tv_commentDate.setText(DateUtil.dateToStrLong(sdf.parse(createTime)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			holder.tv_commentDate.setText("");
		}

        // A non-empty avatar URL is loaded asynchronously, with the default head icon as the
        // placeholder; an empty one sets that icon directly.
        if (!TextUtils.isEmpty(data.get(position).get("memberHeadImg").toString())) {// 头像
            bitmapUtils.display(holder.iv_commentHead, data.get(position).get("memberHeadImg").toString(), getConfig(R.drawable.icon_quan_head));
        } else {
            holder.iv_commentHead.setImageResource(R.drawable.icon_quan_head);
        }
        String replyMemberNickName = data.get(position).get("replyMemberNickName").toString();
        String content = data.get(position).get("comment").toString();
        if(!TextUtils.isEmpty(replyMemberNickName)){
        	String txt = "回复" + replyMemberNickName + ": "+content;
        	// The prefix "回复" is two characters, so the nickname spans indexes 2 to length+2. For
        	// "Amy", the text is "回复Amy: hi" and indexes 2–5 cover "Amy".
        	setTxtStyle(holder.tv_commentContent, txt, 2, replyMemberNickName.length()+2);
        }else{
        	holder.tv_commentContent.setText(content);
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView tv_commentName, tv_commentDate, tv_commentContent;
        private ImageView iv_commentHead, icon_comment;
    }
    
    /**
     * Colors the characters from startIndex up to endIndex (exclusive). INCLUSIVE_INCLUSIVE means
     * text later inserted at either edge of that range is also colored.
     */
    private void setTxtStyle(TextView yourTextView, String content, int startIndex, int endIndex){
		SpannableStringBuilder sb = new SpannableStringBuilder(content);   
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(91, 230, 203));  
		sb.setSpan(fcs, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		yourTextView.setText(sb);
	}
}
