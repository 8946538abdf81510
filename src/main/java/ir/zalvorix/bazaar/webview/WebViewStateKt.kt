package ir.zalvorix.bazaar.webview
