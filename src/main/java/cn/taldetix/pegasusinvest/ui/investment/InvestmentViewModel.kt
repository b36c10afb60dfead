/*
 * Holds a fixed title string for the investment screen and exposes it read-only as LiveData,
 * keeping the mutable holder private.
 */
package cn.taldetix.pegasusinvest.ui.investment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class InvestmentViewModel : ViewModel() {

    private val mutableTitle = MutableLiveData<String>().apply {
        value = "This is investment Fragment"
    }
    val title: LiveData<String> = mutableTitle
}
