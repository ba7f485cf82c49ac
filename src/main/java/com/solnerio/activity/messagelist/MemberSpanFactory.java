/*
 * Builds the clickable span that represents a given member.
 */
package com.solnerio.activity.messagelist;

import android.text.style.ClickableSpan;

import com.solnerio.model.Member;

public interface MemberSpanFactory {

    ClickableSpan newMemberSpan(Member member);
}
