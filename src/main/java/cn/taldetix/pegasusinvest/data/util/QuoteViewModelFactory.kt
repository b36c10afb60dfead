/*
 * Builds view models that need a CoroutineLauncher, passing the single launcher given at
 * construction into each KLineViewModel it creates.
 */
package cn.taldetix.pegasusinvest.data.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.network.api.CoroutineLauncher

import cn.taldetix.pegasusinvest.ui.transaction.KLineViewModel

class QuoteViewModelFactory(private val apiHelper: CoroutineLauncher):
    ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches requests for a supertype, so asking for ViewModel itself
        // yields a KLineViewModel.
        if (modelClass.isAssignableFrom(KLineViewModel::class.java)) {
            return KLineViewModel(apiHelper) as T
        }
        throw IllegalArgumentException("Unknown class name")
    }
}
