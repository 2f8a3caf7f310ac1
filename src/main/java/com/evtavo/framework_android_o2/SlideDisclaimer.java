package com.evtavo.framework_android_o2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.paolorotolo.appintro.AppIntroBase;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.evtavo.framework_android_o2.databinding.SlideDisclaimerBinding;

import uk.co.o2.android.mynetwork.R;

/**
 * First onboarding slide: the measurement disclaimer. Agreeing moves on to the permissions;
 * disagreeing closes the onboarding, and the next slide can't be reached without agreeing.
 */
public class SlideDisclaimer extends Fragment implements ISlidePolicy {

    private boolean agreed;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SlideDisclaimerBinding binding = SlideDisclaimerBinding.inflate(inflater, container, false);
        binding.agreeButton.setOnClickListener(v -> {
            agreed = true;
            ViewPager pager = ((AppIntroBase) requireActivity()).getPager();
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        });
        binding.disagreeButton.setOnClickListener(v -> requireActivity().finish());
        // The intro's bottom bar (page dots, next arrow) lies over the slide: keep the buttons above it.
        View root = binding.getRoot();
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(),
                root.getPaddingBottom() + getResources().getDimensionPixelSize(R.dimen.appIntroBottomBarHeight));
        return root;
    }

    @Override
    public boolean isPolicyRespected() {
        return agreed;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(getContext(), R.string.sb_disclaimerRequired, Toast.LENGTH_SHORT).show();
    }
}
