/*
 * A dialog that offers three kinds of complaint about one user: spam, affront or avatar. Each
 * button closes the dialog, then hands the user's incrementId to the profile fragment, which sends
 * the complaint. The user travels in the arguments, and onCreate reads it back from there. If the
 * dialog was re-made without a profile fragment, onCreate takes the fragment showing in the
 * content area.
 */
package ru.telsalor.zemgo.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.models.ComplainUserType;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.profile.UserProfileFragment;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;

public class SpamUserDialog extends DialogFragment implements View.OnClickListener {
	private User user;
	private MainActivity act;
	private Button spam, affront, avatar;
	private UserProfileFragment fr;
	protected AsyncTaskManager mAsyncTaskManager;

	/**
	 * The framework re-makes fragments through the empty constructor, so a re-made dialog starts
	 * with no user and no fragment until onCreate fills them in.
	 */
	public SpamUserDialog() {}

	/**
	 * The user also goes into the arguments, so a dialog re-made by the system has it back.
	 */
	public SpamUserDialog(User user, UserProfileFragment fr) {
		this.user = user;
		this.fr = fr;
		Bundle b = new Bundle();
		b.putSerializable("user", user);
		setArguments(b);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user is read from the arguments on every create, whether the dialog is new or
		// re-made by the system.
		user = (User) getArguments().getSerializable("user");
		// A re-made dialog finds the profile screen it was opened over in the content area.
		Fragment content = getFragmentManager().findFragmentById(R.id.content);
		if (fr == null && content instanceof UserProfileFragment) fr = (UserProfileFragment) content;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		act = (MainActivity) getActivity();
		getDialog().setTitle(getString(R.string.complain_title));

		View view = inflater.inflate(R.layout.spam_user_dialog, null);
		spam = (Button) view.findViewById(R.id.complain_spam_user);
		affront = (Button) view.findViewById(R.id.complain_affront_user);
		avatar = (Button) view.findViewById(R.id.complain_user_avatar);
		spam.setOnClickListener(this);
		affront.setOnClickListener(this);
		avatar.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Spam and affront both go through complainUser with a different ComplainUserType, while
		// the avatar complaint uses its own method. In every case the dialog is dismissed before
		// the fragment is called.
		switch (v.getId()) {
		case R.id.complain_spam_user:

			dismiss();
			
			fr.complainUser(ComplainUserType.SPAM, user.incrementId);
			break;

		case R.id.complain_user_avatar:

			dismiss();
			
			fr.complainUserAvatar(this.user.incrementId);
			
			break;

		case R.id.complain_affront_user:

			dismiss();
			
			fr.complainUser(ComplainUserType.AFFRONT, user.incrementId);
			break;

		}
	}

}
